/*
 * Draws one catalog list entry: the BookRow for the book at the given index, then a divider, with
 * a tap passing that book's slug to onBook.
 */
package ru.daltalio.reader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

class CatalogBookItem(private val items: List<Book>, private val repo: BookRepository, private val onBook: (String) -> Unit) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or the lookup throws.
        val book = items[index]
        BookRow(book = book, repo = repo) { onBook(book.slug) }
        HorizontalDivider()
    }
}
