/*
 * Draws the book at the given index as a horizontally padded row with a divider beneath, and
 * passes that book's slug to onBook when the row is tapped.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.LibraryBookItem(
    index: Int,
    items: List<Book>,
    repository: BookRepository,
    onBook: (String) -> Unit,
) {
    // Index must lie within items, or this lookup throws.
    val book = items[index]
    Column(
        Modifier.padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The lambda passes the book's slug, not the index.
        BookRow(book, repository) { onBook(book.slug) }
        HorizontalDivider()
    }
}
