/*
 * Removes the observer from its lifecycle when the Compose DisposableEffect holding this result
 * leaves composition or restarts.
 */
package ru.daltalio.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver): DisposableEffectResult { override fun dispose() = lifecycle.removeObserver(observer) }
