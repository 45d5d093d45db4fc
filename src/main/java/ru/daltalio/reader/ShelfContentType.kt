/*
 * Maps a list index to the content type computed for that book.
 */
package ru.daltalio.reader

private class ShelfContentType(
    private val contentType: (Book) -> Any?,
    private val items: List<Book>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
