/*
 * Wipes the outgoing and incoming backup byte arrays with zeros in place when the owning Compose
 * effect is disposed.
 */
package ru.daltalio.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class BackupBytesDisposable(
    private val outgoing: MutableState<ByteArray?>,
    private val incoming: MutableState<ByteArray?>
) : DisposableEffectResult {
    override fun dispose() {
        outgoing.value?.fill(0)
        incoming.value?.fill(0)
    }
}
