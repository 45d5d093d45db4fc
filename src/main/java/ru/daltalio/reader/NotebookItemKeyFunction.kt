/*
 * Converts a per-entry key function into an index-based one; the index must lie within items.
 */
package ru.daltalio.reader

public class NotebookItemKeyFunction(private val key: Function1<NotebookEntry, Any>, private val items: List<NotebookEntry>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
