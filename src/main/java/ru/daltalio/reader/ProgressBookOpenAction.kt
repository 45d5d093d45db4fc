/*
 * Callback that passes the held book's slug to onBook.
 */
package ru.daltalio.reader

private class ProgressBookOpenAction(private val onBook: (String) -> Unit, private val book: Book) : () -> Unit {
    override fun invoke() { onBook(book.slug) }
}
