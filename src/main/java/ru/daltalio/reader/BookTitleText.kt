/*
 * Shows a book's title in the theme's large title style, inside a row.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class BookTitleText(
    private val book: Book,
) {
    /**
     * Callable only within a Row's content.
     */
    @Composable
    fun RowScope.Content() {
        Text(
            book.title,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
