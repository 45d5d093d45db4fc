/*
 * Shows one page of a longer text fragment in a selectable TextView and measures where that page
 * ends with a StaticLayout built with the same spacing and padding as the view. content stores the
 * fragment, the start offset, the size, the color and the appearance, and it repaginates when any
 * of them changed and the view has a size. onSizeChanged also repaginates. paginate puts the
 * page's substring into the view and posts the end offset to onPage. Two-finger pinches become
 * onFont requests between 16 and 30, wide horizontal swipes become onNext or onPrevious, and
 * selections reach onQuote as offsets in the fragment.
 */
package ru.daltalio.reader

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.round

class PageTextView(context: Context) : TextView(context) {
    private var source = ""
    private var start = 0
    private var pageEnd = 0
    private var configuredSize = 0f
    private var configuredColor = 0
    private var configuredAppearance = ReaderAppearance()
    private var pinching = false
    private var firstPointer = MotionEvent.INVALID_POINTER_ID
    private var secondPointer = MotionEvent.INVALID_POINTER_ID
    private var pinchSpan = 0f
    /**
     * Font size captured when the pinch began; each move scales this by the ratio of the current
     * span to the starting span.
     */
    private var pinchSize = 22f
    private var scaling = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    var onPage: (Int) -> Unit = {}
    var onFont: (Int) -> Unit = {}
    var onNext: () -> Unit = {}
    var onPrevious: () -> Unit = {}
    var onQuote: (Int, Int) -> Unit = { _, _ -> }

    init {
        typeface = Typeface.create("serif", Typeface.NORMAL)
        // Spacing (1.5 until content sets the appearance's) and no font padding match the
        // StaticLayout settings in endAt, so measured
        // page breaks match what is drawn.
        setLineSpacing(0f, 1.5f)
        includeFontPadding = false
        setTextIsSelectable(true)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Pointer ids, not indexes, are kept so later moves still find both fingers after the
        // indexes shift.
        if (event.pointerCount >= 2 && !pinching) {
            pinching = true
            parent?.requestDisallowInterceptTouchEvent(true)
            firstPointer = event.getPointerId(0)
            secondPointer = event.getPointerId(1)
            pinchSpan = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
            pinchSize = configuredSize
            scaling = false
            // A copy marked ACTION_CANCEL makes the TextView drop any selection or long-press it
            // was tracking for the first finger.
            val cancel = MotionEvent.obtain(event)
            cancel.action = MotionEvent.ACTION_CANCEL
            super.onTouchEvent(cancel)
            cancel.recycle()
        }
        if (pinching) {
            val first = event.findPointerIndex(firstPointer)
            val second = event.findPointerIndex(secondPointer)
            // Pinches that start with the fingers two slops apart or closer are ignored, so a tiny
            // starting span cannot produce huge ratios.
            if (event.actionMasked == MotionEvent.ACTION_MOVE && first >= 0 && second >= 0 && pinchSpan > touchSlop * 2) {
                val span = hypot(event.getX(first) - event.getX(second), event.getY(first) - event.getY(second))
                if (abs(span - pinchSpan) > touchSlop) scaling = true
                if (scaling) {
                    // Example: size 22 with the span going from 300 to 450 gives 33, which is
                    // clamped to 30. Only onFont is called; the new size is applied when content
                    // is called again.
                    val value = round((pinchSize * span / pinchSpan).coerceIn(16f, 30f)).toInt()
                    if (value != configuredSize.toInt()) onFont(value)
                }
            }
            // Lifting one of two fingers keeps the pinch alive. Events stay consumed until the
            // last finger is lifted or the gesture is cancelled.
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                pinching = false
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            return true
        }
        if (event.actionMasked == MotionEvent.ACTION_DOWN) { downX = event.x; downY = event.y }
        // A one-finger swipe, mostly sideways and longer than eight slops, turns the page: to the
        // left forward, to the right back. A selection in progress keeps the page.
        if (event.actionMasked == MotionEvent.ACTION_UP && !hasSelection()) {
            val dx = event.x - downX
            // Example: with a slop of 8 px, dx must exceed 64 and be more than twice the vertical
            // movement.
            if (abs(dx) > touchSlop * 8 && abs(dx) > abs(event.y - downY) * 2) {
                if (dx < 0) onNext() else onPrevious()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    // A selection is reported with offsets in the whole fragment, not in the page.
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // Example: with start 1200, a selection of 5..12 is reported as 1205..1217. Empty
        // selections are not reported.
        if (selEnd > selStart) onQuote(start + selStart, start + selEnd)
    }

    fun content(fullText: String, offset: Int, font: Int, color: Int, appearance: ReaderAppearance, onEnd: (Int) -> Unit) {
        // The end callback is replaced on every call, even when nothing else changed.
        onPage = onEnd
        val size = font.toFloat()
        // Compared before the fields are overwritten, using the unclamped offset.
        val changed = source != fullText || start != offset || configuredSize != size || configuredColor != color || configuredAppearance != appearance
        source = fullText
        start = offset.coerceIn(0, fullText.length)
        configuredSize = size
        configuredColor = color
        configuredAppearance = appearance
        typeface = appearance.typeface()
        setLineSpacing(0f, appearance.spacing)
        setTextSize(size)
        setTextColor(color)
        // While the view has no size, onSizeChanged does the first pagination.
        if (changed && width > 0 && height > 0) paginate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) paginate()
    }

    private fun paginate() {
        // The view's paint already carries the typeface and size that content set.
        pageEnd = endAt(source, start, paint, width, height, configuredAppearance.spacing)
        val value = source.substring(start, pageEnd)
        if (text.toString() != value) text = value
        // Posted so the callback runs after the current pass rather than during layout or measure.
        post { onPage(pageEnd) }
    }

    companion object {
        fun endAt(source: String, start: Int, paint: TextPaint, width: Int, height: Int, spacing: Float): Int {
            // A start at or past the end gives an empty page ending at the length.
            if (start >= source.length) return source.length
            val part = source.substring(start)
            val layout = StaticLayout.Builder.obtain(part, 0, part.length, paint, max(1, width))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setLineSpacing(0f, spacing)
                .build()
            // The first line always counts, so every page advances by at least one character.
            var i = 0
            while (true) {
                val next = i + 1
                if (next >= layout.lineCount || layout.getLineBottom(next) > height) {
                    return (start + layout.getLineEnd(i)).coerceIn(start + 1, source.length)
                }
                i = next
            }
        }
    }
}
