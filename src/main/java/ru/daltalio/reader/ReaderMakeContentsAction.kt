/*
 * Wraps the contents-building call in a no-argument function object. It holds the coroutine scope,
 * the shared generation, job, busy, opening and error holders, the progress counter, the manifest,
 * the repository and the sections holder, and passes all of them to makeContents each time it
 * runs.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ReaderMakeContentsAction(
    private val scope: CoroutineScope,
    private val generation: MutableIntState,
    private val job: MutableState<Job?>,
    private val busy: MutableState<Boolean>,
    private val opening: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val progress: MutableIntState,
    private val manifest: OriginalManifest?,
    private val repo: BookRepository,
    private val sections: MutableState<List<ReaderSection>?>
) : () -> Unit {
    /**
     * The manifest may be null, and it is passed on as is.
     */
    override fun invoke() {
        makeContents(
            scope = scope,
            generation = generation,
            job = job,
            busy = busy,
            opening = opening,
            error = error,
            progress = progress,
            manifest = manifest,
            repo = repo,
            sections = sections
        )
    }
}
