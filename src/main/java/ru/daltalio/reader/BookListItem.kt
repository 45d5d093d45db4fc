/*
 * Renders the list row for the book at the given index as a horizontally padded column holding
 * BookRow and a divider below it. The click handler is a BookClickAction remembered against the
 * focus manager, callback and book, so recompositions reuse one instance until any of those
 * changes.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp

internal class BookListItem(
    private val items: List<Book>,
    private val repo: BookRepository,
    private val focusManager: FocusManager,
    private val onBook: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val book = items[index]
        Column(Modifier.padding(horizontal = 20.dp)) {
            val onClick = remember(focusManager, onBook, book) { BookClickAction(focusManager, onBook, book) }
            BookRow(book, repo, onClick)
            HorizontalDivider()
        }
    }
}
