/*
 * Loads the requested chunk; a null manifest throws NullPointerException first.
 */
package ru.daltalio.reader

internal suspend fun loadPreviousChunk(
    repo: BookRepository,
    manifest: OriginalManifest?,
    requested: Int
): String = repo.loadChunk(manifest!!, requested)
