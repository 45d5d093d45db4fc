/*
 * Turns a per-item key function into a lookup by index over a fixed list.
 */
package ru.daltalio.reader

class AtlasScreenKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
