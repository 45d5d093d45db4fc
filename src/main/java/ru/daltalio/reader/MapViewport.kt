/*
 * Keeps the map's zoom and pan offset. transform applies a pinch or drag around a focus point, and
 * worldX/worldY turn touches into 1600×900 world units.
 */
package ru.daltalio.reader

import kotlin.ranges.coerceIn

data class MapViewport(
  val zoom: Float = 1f,
  val x: Float = 0f,
  val y: Float = 0f,
) {
  fun transform(width: Float, height: Float, focusX: Float, focusY: Float, scale: Float, dx: Float = 0f, dy: Float = 0f): MapViewport {
    if (width <= 0f || height <= 0f || !scale.isFinite() || scale <= 0f) return this
    // Zoom is clamped to 1–12, and reaching 1 resets the pan.
    val next = (zoom * scale).coerceIn(1f, 12f)
    if (next == 1f) return MapViewport()
    val factor = next / zoom
    // The focus point stays fixed on screen, and the offsets clamp so the scaled map covers the
    // view.
    return MapViewport(
      next,
      (focusX + (x - focusX) * factor + dx).coerceIn(-width * (next - 1f), 0f),
      (focusY + (y - focusY) * factor + dy).coerceIn(-height * (next - 1f), 0f),
    )
  }
  fun worldX(touchX: Float, width: Float): Float = (touchX - x) / zoom / width * 1600f
  fun worldY(touchY: Float, height: Float): Float = (touchY - y) / zoom / height * 900f
}
