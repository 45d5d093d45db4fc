/*
 * Draws one row of a lazy shelf list: the book at index, an optional reading-position label, a
 * read-mark note and a divider.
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

@Composable
internal fun LazyItemScope.ShelfItemContent(
    items: List<Book>,
    repo: BookRepository,
    onBook: (String) -> Unit,
    positions: Map<String, ReadingPosition?>,
    entries: Map<String, ShelfEntry>,
    finished: Set<String>,
    index: Int,
) {
    // index must lie within items, or the lookup throws.
    val book = items[index]
    BookRow(book, repo, ShelfBookClick(onBook, book))
    // A slug mapped to null shows no label, the same as a missing key.
    positions[book.slug]?.let {
        Text(
            bookReadingLabel(it, repo),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(bottom = 10.dp)
        )
    }
    entries[book.slug]?.let {
        // The note shows only for books the user marked read that are absent from finished.
        if (it.read && book.slug !in finished) Text(
            "Отмечено вами как прочитанное",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(bottom = 10.dp)
        )
    }
    HorizontalDivider()
}
