/*
 * Renders one notebook entry as a card with its title, author, version label, quoted passage,
 * optional note and three actions. The card performs no edits or deletes itself. Instead it writes
 * into shared states owned by the caller: the entry's id goes into editingId and the whole entry
 * into deleting. It hands the entry's position to onOpen.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NotebookEntryContent(private val entry: NotebookEntry, private val onOpen: (ReadingPosition) -> Unit, private val editingId: MutableState<Long?>, private val deleting: MutableState<NotebookEntry?>) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(entry.title, style = MaterialTheme.typography.titleMedium)
            // Only the mode "original" gets the first label; every other mode value gets the
            // alternative-version label.
            Text("${entry.author} · ${if (entry.position.mode == "original") "Оригинал" else "Альтернативная версия"}", style = MaterialTheme.typography.bodySmall)
            Text("«${entry.quote}»", Modifier.padding(vertical = 12.dp), style = MaterialTheme.typography.bodyLarge)
            // A note that is empty or only whitespace hides both the divider and the note text.
            if (entry.note.isNotBlank()) {
                HorizontalDivider()
                Text(entry.note, Modifier.padding(top = 12.dp))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The click lambda is remembered per onOpen and entry, so a new entry or callback
                // rebuilds it.
                TextButton(onClick = remember(onOpen, entry) { { onOpen(entry.position) } }) {
                    Text("Открыть")
                }
                TextButton(onClick = remember(editingId, entry) { { editingId.value = entry.id } }) {
                    // The same button adds a note when it is blank and edits it otherwise.
                    Text(if (entry.note.isBlank()) "Заметка" else "Изменить")
                }
            }
            TextButton(onClick = remember(entry) { { deleting.value = entry } }) {
                Text("Удалить")
            }
        }
    }
}
