/*
 * Orders string keys by comparing their mapped priority values; getValue throws for any unmapped
 * key.
 */
package ru.daltalio.reader

class FullLibraryBackupMergeTrailComparator<T>(
    private val priority: Map<String, Comparable<*>>
) : Comparator<String> {
    override fun compare(a: String, b: String): Int = priority.getValue(a).let { first -> compareValues(first, priority.getValue(b)) }
}
