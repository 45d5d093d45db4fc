package ru.daltalio.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class BackupBytesDisposable(
    private val outgoingDelegate: MutableState<ByteArray?>,
    private val incomingDelegate: MutableState<ByteArray?>
) : DisposableEffectResult {
    /**
     * Zeroes both byte buffers in place when the effect leaves; empty slots are skipped.
     */
    override fun dispose() {
        outgoingDelegate.value?.fill(0)
        incomingDelegate.value?.fill(0)
    }
}
