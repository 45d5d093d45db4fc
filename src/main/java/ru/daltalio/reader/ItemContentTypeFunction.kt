/*
 * Maps a list index to its book's content type; out-of-range indexes throw.
 */
package ru.daltalio.reader

class ItemContentTypeFunction(
    private val contentType: (Book) -> Any?,
    private val items: List<Book>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
