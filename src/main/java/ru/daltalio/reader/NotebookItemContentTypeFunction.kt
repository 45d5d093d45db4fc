/*
 * Converts a per-entry content-type function into an index-based one by looking up the entry in
 * items.
 */
package ru.daltalio.reader

public class NotebookItemContentTypeFunction(private val contentType: Function1<NotebookEntry, Any?>, private val items: List<NotebookEntry>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
