/*
 * Draws one lazy-list row for the book at the given index. It shows BookRow, then a fixed
 * small-print note, then a divider padded 12dp from the top. Tapping the row passes that book's
 * slug to onBook. An index outside items throws.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ProgressBookItemWithDivider(
    private val items: List<Book>,
    private val repo: BookRepository,
    private val onBook: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        BookRow(item, repo) { onBook(item.slug) }; Text("Время прежнего чтения не добавляется", style = MaterialTheme.typography.bodySmall); HorizontalDivider(Modifier.padding(top = 12.dp))
    }
}
