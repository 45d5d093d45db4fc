/*
 * Serves as a Compose DisposableEffect result that clears the window's keep-screen-on flag when
 * the effect is disposed.
 */
package ru.daltalio.reader

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposer(private val window: Window) : DisposableEffectResult {
    override fun dispose() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
