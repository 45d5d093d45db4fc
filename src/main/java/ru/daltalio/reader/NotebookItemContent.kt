/*
 * Renders one row of a lazy notebook list. invoke looks up the entry at the row index and wraps
 * NotebookEntryContent in a medium-shaped surface with light tonal elevation. editingId and
 * deleting are passed through unchanged, so edits and delete requests update state that the caller
 * owns.
 */
package ru.daltalio.reader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

private class NotebookItemContent(
    private val items: List<NotebookEntry>,
    private val onOpen: (NotebookEntry) -> Unit,
    private val editingId: MutableState<Long?>,
    private val deleting: MutableState<NotebookEntry?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val entry = items[index]
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp,
        ) {
            NotebookEntryContent(
                entry = entry,
                onOpen = { onOpen(entry) },
                editingId = editingId,
                deleting = deleting
            )()
        }
    }
}
