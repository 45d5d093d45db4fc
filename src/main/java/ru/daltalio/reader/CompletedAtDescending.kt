/*
 * Orders reading stats by completedAt, latest first, by comparing b against a.
 */
package ru.daltalio.reader

import java.util.Comparator

private class CompletedAtDescending<T> : Comparator<BookReadingStat> {
    override fun compare(a: BookReadingStat, b: BookReadingStat): Int { return compareValues(b.completedAt, a.completedAt) }
}
