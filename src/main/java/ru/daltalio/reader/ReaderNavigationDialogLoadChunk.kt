/*
 * Wraps repo.loadChunk as a suspend function that loads one chunk of the manifest by its index.
 */
package ru.daltalio.reader

internal class ReaderNavigationDialogLoadChunk(
    private val repo: BookRepository,
    private val manifest: OriginalManifest,
) : suspend (Int) -> String {
    override suspend fun invoke(index: Int): String = repo.loadChunk(manifest, index)
}
