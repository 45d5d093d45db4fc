package ru.daltalio.reader

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * If the dialog is still open at dispose, this lifts the screenshot block, unless the window was
 * already secure.
 */
internal fun backupWindowSecureDisposable(
    wasSecure: Boolean,
    window: Window?,
    dialog: MutableState<String?>
) = object : DisposableEffectResult {
    override fun dispose() {
        // Drop the secure flag only if it was not set before the dialog guard.
        if (dialog.value != null && !wasSecure) window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
