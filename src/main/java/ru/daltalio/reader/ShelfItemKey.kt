/*
 * Maps a list index to the key computed for that book.
 */
package ru.daltalio.reader

private class ShelfItemKey(
    private val key: (Book) -> Any,
    private val items: List<Book>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
