/*
 * Turns a list index into the key computed for that library book.
 */
package ru.daltalio.reader

internal class LibraryItemKey(private val key: (Book) -> Any, private val items: List<Book>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index]);
}
