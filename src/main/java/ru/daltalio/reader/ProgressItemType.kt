/*
 * Turns a list index into a content type by applying contentType to that item.
 */
package ru.daltalio.reader

private class ProgressItemType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any { return contentType(items[index]) }
}
