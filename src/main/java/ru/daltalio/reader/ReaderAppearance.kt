/*
 * Holds the reader's font family, line spacing and page margin, keeps them inside the ranges the
 * settings UI offers, and turns them into a TextPaint for page layout. Values pass through
 * normalized() both on save and on load from ReadingStore, so stored settings outside the ranges
 * are clamped and any family other than "sans" becomes serif. The companion finds the start of the
 * page before a text offset by calling PageTextView.endAt page after page from offset 0.
 * ReaderAppearanceControls only emits modified copies through onChange and neither clamps nor
 * saves them.
 */
package ru.daltalio.reader

import android.content.res.Resources
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.util.TypedValue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

data class ReaderAppearance(
    val family: String = "serif",
    val spacing: Float = 1.5f,
    val margin: Int = 24,
) {
    /**
     * Example: spacing 2.0 becomes 1.8, margin 8 becomes 12 and family "mono" becomes "serif".
     */
    fun normalized() = copy(
        family = if (family == "sans") "sans" else "serif",
        spacing = spacing.coerceIn(1.2f, 1.8f),
        margin = margin.coerceIn(12, 36),
    )

    fun typeface(): Typeface = Typeface.create(
        if (family == "sans") "sans-serif" else "serif", Typeface.NORMAL,
    )

    /**
     * The font size is in sp and is clamped to 12..30 before conversion to pixels with the display
     * metrics, so a size of 40 is laid out as 30 sp.
     */
    fun paint(resources: Resources, font: Int) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = typeface()
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, font.coerceIn(12, 30).toFloat(), resources.displayMetrics,
        )
    }

    /**
     * Normalizes first so only in-range values reach the store, with the same true flag passed for
     * all three keys.
     */
    fun save(store: ReadingStore) {
        val value = normalized()
        store.setting("reader-family", value.family, true)
        store.setting("reader-spacing", value.spacing.toString(), true)
        store.setting("reader-margin", value.margin.toString(), true)
    }

    companion object {
        /**
         * Stored numbers that fail to parse fall back to the defaults before clamping.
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
            // A non-positive target or an empty layout area means there is no earlier page, so the
            // start of the text is returned.
            if (target <= 0 || width <= 0 || height <= 0) return 0
            var offset = 0
            var previous = 0
            // Example: pages end at 500 and 1000 and target is 700; the first pass gets next 500,
            // which is below 700, so offset moves to 500; the second pass gets 1000, which is at
            // least 700, so 500 is returned.
            while (offset < minOf(target, source.length)) {
                val next = PageTextView.endAt(source, offset, paint, width, height, spacing)
                // A next value at or below offset means endAt made no progress, and returning here
                // stops the loop from spinning forever.
                if (next >= target || next <= offset) return offset
                previous = offset
                offset = next
            }
            // Reached when the text ends before any page reaches target. For example, with length
            // 800, page ends at 500 and 800 and target 900, the loop leaves with offset 800 and
            // returns 500.
            return previous
        }
    }
}

@Composable
fun ReaderAppearanceControls(value: ReaderAppearance, onChange: (ReaderAppearance) -> Unit) {
    Text("Шрифт", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        listOf("serif" to "Книжный", "sans" to "Без засечек").forEach { (family, label) ->
            FilterChip(
                selected = value.family == family,
                onClick = { onChange(value.copy(family = family)) },
                label = { Text(label, softWrap = false, maxLines = 1) },
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
    // The Russian locale uses a comma separator, so 1.5 is shown as "1,5".
    Text("Межстрочный интервал: ${"%.1f".format(Locale("ru"), value.spacing)}")
    // With five steps the slider has seven stops from 1.2 to 1.8 in 0.1 increments, the same range
    // normalized clamps to.
    Slider(value.spacing, { onChange(value.copy(spacing = it)) }, valueRange = 1.2f..1.8f, steps = 5)
    Text("Поля страницы")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
        // Chip values are the clamp bounds and the default, so a stored margin other than 12, 24
        // or 36 leaves no chip selected.
        listOf(12 to "Узкие", 24 to "Обычные", 36 to "Широкие").forEach { (dp, label) ->
            FilterChip(
                selected = value.margin == dp,
                onClick = { onChange(value.copy(margin = dp)) },
                label = { Text(label, softWrap = false, maxLines = 1) },
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}
