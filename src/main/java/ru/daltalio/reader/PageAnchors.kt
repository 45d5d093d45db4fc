/*
 * Remembers known page-start offsets per key. To step back a page, it tries the latest remembered
 * start before the target whose laid-out page ends exactly at the target. If none does, it falls
 * back to a computed previous offset.
 */
package ru.daltalio.reader

import android.text.TextPaint

class PageAnchors {
    private val points = mutableMapOf<String, MutableSet<Int>>()

    fun register(key: String, offset: Int) { points.getOrPut(key) { mutableSetOf() }.add(offset) }

    fun previous(key: String, source: String, target: Int, paint: TextPaint, width: Int, height: Int, spacing: Float): Int =
        (points[key].orEmpty().filter { it in 0..<target }.sortedDescending()
            .firstOrNull { PageTextView.endAt(source, it, paint, width, height, spacing) == target }
            ?: ReaderAppearance.previousOffset(source, target, paint, width, height, spacing))
}
