package ru.daltalio.reader

/**
 * Passes only the slug to onBook, never the Book object itself.
 */
private class BookClickAction(
    private val onBook: (String) -> Unit,
    private val book: Book,
) : () -> Unit {
    override fun invoke() {
        onBook(book.slug)
    }
}
