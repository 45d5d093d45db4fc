/*
 * Acts as the suspend loader of the book's sections. It returns the result of
 * ReaderNavigation.sections, which it hands a chunk loader over the repository and a reporter
 * bound to the progress holder.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

internal class ReaderNavigationDialogLoadSections(
    private val manifest: OriginalManifest,
    private val repo: BookRepository,
    private val progress: MutableIntState,
) : suspend (CoroutineScope) -> List<ReaderSection> {
    override suspend fun invoke(scope: CoroutineScope): List<ReaderSection> {
        val load = ReaderNavigationDialogLoadChunk(
            repo = repo,
            manifest = manifest,
        )
        // A new loader and reporter are built on each call, but both share the same repository,
        // manifest and progress holder.
        val report = ReaderNavigationDialogReport(progress)
        return ReaderNavigation.sections(
            manifest,
            load,
            report,
        )
    }
}
