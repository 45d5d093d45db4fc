/*
 * Shows a row label chosen by whether the book's download info is bundled.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DownloadInfoText(
    private val info: DownloadInfo,
) {
    @Composable
    fun RowScope.Content() {
        // Bundled books get the clear-downloads label.
        Text(if (info.bundled) "Очистить загруженные файлы" else "Удалить текст с телефона")
    }
}
