/*
 * Builds a dispose result that unregisters the given observer from the lifecycle when the effect
 * is disposed.
 */
package ru.daltalio.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private fun ObserverRemoval(
    lifecycle: Lifecycle,
    observer: LifecycleEventObserver,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
