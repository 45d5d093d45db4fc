/*
 * Wraps the cancel call in a no-argument function object, so a click handler can hold it and pass
 * the captured generation, job, busy, opening and error holders to cancel each time it runs.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class ReaderCancelAction(
    private val generation: MutableIntState,
    private val job: MutableState<Job?>,
    private val busy: MutableState<Boolean>,
    private val opening: MutableState<Boolean>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        cancel(
            generation = generation,
            job = job,
            busy = busy,
            opening = opening,
            error = error
        )
    }
}
