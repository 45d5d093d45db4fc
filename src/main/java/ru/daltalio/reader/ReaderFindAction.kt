/*
 * Bundles everything a search needs into a no-argument function object, so a button or keyboard
 * action can start a search by calling it. Each call passes find the query, the focus manager and
 * the optional keyboard controller, the shared generation, job, busy, opening and error holders,
 * the progress counter, the results and searched-query holders, the manifest and the repository.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ReaderFindAction(
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val generation: MutableIntState,
    private val job: MutableState<Job?>,
    private val busy: MutableState<Boolean>,
    private val opening: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val progress: MutableIntState,
    private val results: MutableState<ReaderSearchResults?>,
    private val searchedQuery: MutableState<String>,
    private val manifest: OriginalManifest?,
    private val repo: BookRepository
) : () -> Unit {
    /**
     * Holders go to find as the same objects, so any writes find makes appear in the caller's
     * state.
     */
    override fun invoke() {
        find(
            scope = scope,
            query = query,
            focus = focus,
            keyboard = keyboard,
            generation = generation,
            job = job,
            busy = busy,
            opening = opening,
            error = error,
            progress = progress,
            results = results,
            searchedQuery = searchedQuery,
            manifest = manifest,
            repo = repo
        )
    }
}
