package ru.daltalio.reader

/** Loads the original chunk at the given index. */
internal suspend fun loadPreviousText(repository: BookRepository, manifest: OriginalManifest?, index: Int): String =
    repository.loadChunk(manifest!!, index)
