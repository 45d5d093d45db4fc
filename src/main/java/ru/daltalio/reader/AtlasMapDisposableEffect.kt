/*
 * Saves the map viewport when a Compose effect ends, passing the store, current bounds and
 * viewport to saveViewport.
 */
package ru.daltalio.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

/** Saves the map viewport when the effect is disposed. */
class AtlasMapDisposableEffect(
  private val store: ReadingStore,
  private val bounds: MutableState<IntSize>,
  private val viewport: MutableState<MapViewport>,
) : DisposableEffectResult {
  override fun dispose() {
    // Both states are read at dispose time, so the latest bounds and viewport are saved rather
    // than those present when this object was created.
    saveViewport(store, bounds.value, viewport.value)
  }
}
