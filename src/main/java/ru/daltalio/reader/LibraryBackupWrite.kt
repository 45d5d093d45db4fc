/*
 * Replaces the URI's content with the bytes ("wt" truncates); throws when no stream opens.
 */
package ru.daltalio.reader

import android.content.Context
import android.net.Uri

internal fun Context.writeBackupFile(uri: Uri, bytes: ByteArray) {
    val stream = contentResolver.openOutputStream(uri, "wt")
        ?: error("Не удалось открыть файл для записи")
    stream.use { output -> output.write(bytes) }
}
