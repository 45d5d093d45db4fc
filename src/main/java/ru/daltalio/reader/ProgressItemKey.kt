/*
 * Turns a list index into a key by applying key to that item.
 */
package ru.daltalio.reader

private class ProgressItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any { return key(items[index]) }
}
