/*
 * A Compose disposal result: when the effect leaves composition, dispose hands the request guard
 * and job holder to cancelPrevious.
 */
package ru.daltalio.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class ReaderScreenDisposer(
    private val previousRequests: ReaderNavigationRequestGuard,
    private val previousJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() = cancelPrevious(previousRequests, previousJob)
}
