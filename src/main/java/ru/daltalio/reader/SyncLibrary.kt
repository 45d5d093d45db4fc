package ru.daltalio.reader

/**
 * Returns the text the sync engine reports, unchanged.
 */
private suspend fun syncLibrary(syncEngine: LibrarySyncEngine): String {
    return syncEngine.sync()
}
