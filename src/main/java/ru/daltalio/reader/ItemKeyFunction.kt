/*
 * Maps a list index to its book's key; out-of-range indexes throw.
 */
package ru.daltalio.reader

class ItemKeyFunction(
    private val key: (Book) -> Any,
    private val items: List<Book>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
