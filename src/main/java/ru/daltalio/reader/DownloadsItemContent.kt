/*
 * Draws one entry of a downloads list inside a lazy list: a title button that opens the book, the
 * author, a status line, an optional error, then either a progress bar with a stop button for the
 * book now downloading or download and remove buttons. Per-book size and fragment data comes from
 * infoState, while active and busyState decide which buttons are enabled.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DownloadsItemContent(
    private val items: List<Book>,
    private val infoState: State<Map<String, DownloadInfo>>,
    private val onBook: (String) -> Unit,
    private val active: String?,
    private val percent: Int,
    private val errors: Map<String, String>,
    private val onCancel: () -> Unit,
    private val onDownload: (String) -> Unit,
    private val busyState: MutableState<String?>,
    private val removeState: MutableState<Book?>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val book = items[index]
        // getValue throws when the slug has no entry, so infoState must hold a DownloadInfo for
        // every listed book.
        val info = infoState.value.getValue(book.slug)
        Column(
            Modifier.padding(vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TextButton(onClick = { onBook(book.slug) }, contentPadding = PaddingValues(0.dp)) {
                readLabel(book)
            }
            Text(book.author, style = MaterialTheme.typography.bodySmall)
            // Checks run in order, so an active download overrides the rest: with percent 37 the
            // line reads 37% even for a bundled or complete book; otherwise bundled beats
            // complete, and the fallback shows cached versus total fragments with the stored size.
            val status =
                if (book.slug == active) "Скачивание: $percent%" else if (info.bundled) "Встроена в приложение" else if (info.complete) "Полный текст · ${storageSize(info.bytes)}" else "Загружены фрагменты: ${info.cachedFragments} из ${info.totalFragments} · ${storageSize(info.bytes)}"
            Text(
                status,
                modifier = Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            val error = errors[book.slug]
            if (error != null) Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            if (book.slug == active) {
                // percent is scaled to the 0..1 range, so 37 becomes 0.37.
                LinearProgressIndicator(
                    progress = { percent / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
                // onCancel receives no slug, so it is offered only on the active book's row.
                TextButton(onClick = onCancel) { cancelLabel() }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Download appears only for incomplete texts and is disabled while any book is
                    // active or busyState is set, so this row cannot start a second download.
                    if (!info.complete) {
                        TextButton(
                            onClick = DownloadBookAction(onDownload, book),
                            enabled = active == null && busyState.value == null,
                        ) { downloadLabel() }
                    }
                    // Remove appears only when stored bytes exist and does not check active, since
                    // the active book's row never reaches this branch.
                    if (info.bytes > 0) {
                        TextButton(
                            onClick = RemoveBookAction(book, removeState),
                            enabled = busyState.value == null,
                        ) { removeLabel(info) }
                    }
                }
            }
            HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
        }
    }
}

@Composable
private fun RowScope.readLabel(book: Book) = with(BookTitleText(book)) { Content() }

@Composable
private fun cancelLabel() = Text("Остановить загрузку")

@Composable
private fun downloadLabel() = Text("Продолжить загрузку")

@Composable
private fun RowScope.removeLabel(info: DownloadInfo) = with(DownloadInfoText(info)) { Content() }
