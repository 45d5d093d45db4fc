/*
 * Click handler that passes the captured book's slug to onBook.
 */
package ru.daltalio.reader

internal class ShelfBookClick(
    private val onBook: (String) -> Unit,
    private val book: Book,
) : () -> Unit {
    override fun invoke() {
        onBook(book.slug)
    }
}
