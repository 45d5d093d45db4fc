/*
 * Acts as a suspend function that loads, through the repository, the chunk of the manifest whose
 * index is the destination's fragment, and returns that text.
 */
package ru.daltalio.reader

import kotlinx.coroutines.CoroutineScope

internal class ReaderNavigationDialogNavigateText(
    private val repo: BookRepository,
    private val manifest: OriginalManifest,
    private val destination: ReaderDestination,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String = repo.loadChunk(
        manifest,
        destination.fragment,
    )
}
