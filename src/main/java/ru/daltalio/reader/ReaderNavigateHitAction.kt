/*
 * Turns a search hit into a no-argument function object that calls navigate with the hit's
 * destination. Along with the destination it passes the coroutine scope, the focus manager, the
 * optional keyboard controller, the shared generation, job, busy, opening and error holders, the
 * navigation and close callbacks, the repository and the manifest.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ReaderNavigateHitAction(
    private val hit: ReaderSearchHit,
    private val scope: CoroutineScope,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val generation: MutableIntState,
    private val job: MutableState<Job?>,
    private val busy: MutableState<Boolean>,
    private val opening: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onNavigate: (ReaderDestination, String, Boolean) -> Unit,
    private val onClose: () -> Unit,
    private val repo: BookRepository,
    private val manifest: OriginalManifest?
) : () -> Unit {
    override fun invoke() {
        // Apart from the destination, which comes from the hit, these arguments match the ones a
        // contents entry passes, so a search hit and a contents entry go through the same navigate
        // call.
        navigate(
            scope = scope,
            focus = focus,
            keyboard = keyboard,
            generation = generation,
            job = job,
            busy = busy,
            opening = opening,
            error = error,
            onNavigate = onNavigate,
            onClose = onClose,
            repo = repo,
            manifest = manifest,
            destination = hit.destination
        )
    }
}
