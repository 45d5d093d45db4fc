/*
 * Turns a list index into its book's content type through contentType.
 */
package ru.daltalio.reader

internal class CatalogItemContentType(private val contentType: (Book) -> Any?, private val items: List<Book>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
