/*
 * Clears the busy flag through the callback whenever the Compose effect is disposed.
 */
package ru.daltalio.reader

import androidx.compose.runtime.DisposableEffectResult

class BusyResetOnDispose(
    private val onBusyChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onBusyChanged(false)
    }
}
