/*
 * Loads a chosen backup file and routes it by content. Encrypted copies are kept in incoming and
 * the restore dialog is opened. Plain JSON copies are checked and turned into the prepared state.
 * The busy flag is set first and cleared in finally on every path. Cancellation is rethrown, and
 * any other failure becomes the message text.
 */
package ru.daltalio.reader

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun restoreBackupTask(
    busy: MutableState<Boolean>,
    setBusy: (Boolean) -> Unit,
    context: Context,
    uri: Uri,
    incoming: MutableState<ByteArray?>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    passwordError: MutableState<String>,
    dialog: MutableState<String?>,
    backup: FullLibraryBackup,
    prepared: MutableState<PreparedLibraryBackup?>,
    messageText: MutableState<String>
) {
    markBusy(setBusy, busy, true)
    try {
        // The file is read fully into memory on the IO dispatcher, and a null stream raises an
        // error that ends in the generic catch.
        val bytes = withContext(Dispatchers.IO) {
            val input = context.contentResolver.openInputStream(uri) ?: error("Не удалось открыть файл")
            input.use {
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = it.read(buffer)
                    if (read < 0) break
                    // Enforce the size cap while copying.
                    require(output.size() + read <= BackupCipher.MAX_FILE_BYTES) { "Копия превышает допустимые 16 МБ" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        }
        if (BackupCipher.isEncrypted(bytes)) {
            // Encrypted copies are kept for decryption, so they are not wiped here.
            incoming.value = bytes
            clearPassword(password, confirmation, passwordVisible, passwordError)
            dialog.value = "restore"
        } else {
            try {
                val text = String(bytes, Charsets.UTF_8)
                BackupJsonGuard.check(text, 2_000_000)
                // Only version 1 plain copies pass, since a missing version reads as 0 and fails
                // the require.
                require(JSONObject(text).optInt("version") == 1)
                prepared.value = withContext(Dispatchers.IO) { prepare(backup, text) }
            } finally {
                // The raw bytes are zeroed whether preparing succeeds or throws.
                bytes.fill(0)
            }
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a failed restore.
        throw cancelled
    } catch (failure: Exception) {
        messageText.value = readableError(
            failure,
            "Не удалось открыть копию. Выберите файл .mvb или старую копию .json. Данные телефона не изменены."
        )
    } finally {
        markBusy(setBusy, busy, false)
    }
}
