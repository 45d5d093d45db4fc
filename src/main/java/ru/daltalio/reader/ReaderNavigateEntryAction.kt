/*
 * Turns a tapped contents entry into a no-argument function object that calls navigate with that
 * entry's destination. Along with the destination it passes the coroutine scope, the focus
 * manager, the optional keyboard controller, the shared generation, job, busy, opening and error
 * holders, the navigation and close callbacks, the repository and the manifest, all unchanged on
 * every call.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ReaderNavigateEntryAction(
    private val entry: ReaderSection,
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
        // Only the destination comes from the entry; its title and percent are not used here.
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
            destination = entry.destination
        )
    }
}
