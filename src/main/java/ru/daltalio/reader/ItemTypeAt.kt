/*
 * Maps a list index to its item's content type, as computed by contentType.
 */
package ru.daltalio.reader

internal class ItemTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
