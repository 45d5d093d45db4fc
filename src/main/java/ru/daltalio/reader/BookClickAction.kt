/*
 * Click handlers that pass the book's slug to onBook; BookClickAction clears focus first,
 * BookClickActionAlt does not.
 */
package ru.daltalio.reader

import androidx.compose.ui.focus.FocusManager

internal class BookClickAction(
    private val focusManager: FocusManager,
    private val onBook: (String) -> Unit,
    private val book: Book,
) : () -> Unit {
    override fun invoke() {
        // Focus is dropped before onBook runs.
        focusManager.clearFocus()
        onBook(book.slug)
    }
}

private class BookClickActionAlt(
    private val onBook: (String) -> Unit,
    private val book: Book,
) : () -> Unit {
    override fun invoke() {
        onBook(book.slug)
    }
}
