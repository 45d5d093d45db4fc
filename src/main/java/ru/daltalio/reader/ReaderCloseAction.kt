/*
 * Wraps the close call in a no-argument function object. It holds the close callback, the shared
 * generation, job, busy, opening and error holders, the focus manager and the keyboard controller,
 * and passes all of them to close each time it runs.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.Job

internal class ReaderCloseAction(
    private val onClose: () -> Unit,
    private val generation: MutableIntState,
    private val job: MutableState<Job?>,
    private val busy: MutableState<Boolean>,
    private val opening: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?
) : () -> Unit {
    /**
     * The keyboard controller may be null, and it is passed on unchanged like every other captured
     * value.
     */
    override fun invoke() {
        close(
            onClose = onClose,
            generation = generation,
            job = job,
            busy = busy,
            opening = opening,
            error = error,
            focus = focus,
            keyboard = keyboard
        )
    }
}
