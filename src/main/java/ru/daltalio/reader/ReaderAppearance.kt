package ru.daltalio.reader

import android.content.res.Resources
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.util.TypedValue

data class ReaderAppearance(
    val family: String = "serif",
    val spacing: Float = 1.5f,
    val margin: Int = 24,
) {
    /**
     * Any family other than "sans" becomes "serif". Spacing is clamped to 1.2–1.8 and margin to
     * 12–36, so spacing 2.0 with margin 8 becomes 1.8 with 12.
     */
    fun normalized() = copy(
        family = if (family == "sans") "sans" else "serif",
        spacing = spacing.coerceIn(1.2f, 1.8f),
        margin = margin.coerceIn(12, 36),
    )

    fun typeface(): Typeface = Typeface.create(
        if (family == "sans") "sans-serif" else "serif", Typeface.NORMAL,
    )

    fun paint(resources: Resources, font: Int) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = typeface()
        // The font size is clamped to 12–30 sp before it is converted to pixels.
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, font.coerceIn(12, 30).toFloat(), resources.displayMetrics,
        )
    }

    fun save(store: ReadingStore) {
        val value = normalized()
        store.setting("reader-family", value.family, true)
        store.setting("reader-spacing", value.spacing.toString(), true)
        store.setting("reader-margin", value.margin.toString(), true)
    }

    companion object {
        /**
         * Stored values that fail to parse fall back to the defaults, and normalizing then clamps
         * them.
         */
        fun load(store: ReadingStore) = ReaderAppearance(
            family = store.setting("reader-family", "serif"),
            spacing = store.setting("reader-spacing", "1.5").toFloatOrNull() ?: 1.5f,
            margin = store.setting("reader-margin", "24").toIntOrNull() ?: 24,
        ).normalized()

        // Pages forward from the start and returns the start of the page that reaches target.
        fun previousOffset(
            source: String, target: Int, paint: TextPaint,
            width: Int, height: Int, spacing: Float,
        ): Int {
            if (target <= 0 || width <= 0 || height <= 0) return 0
            var offset = 0
            var previous = 0
            while (offset < minOf(target, source.length)) {
                val next = PageTextView.endAt(source, offset, paint, width, height, spacing)
                // If next does not move past offset, paging has stalled, so stop here instead of
                // looping forever.
                if (next >= target || next <= offset) return offset
                previous = offset
                offset = next
            }
            // Reached only when target lies past the end of source. It returns the start of the
            // page before the one that reached the end.
            return previous
        }
    }
}
