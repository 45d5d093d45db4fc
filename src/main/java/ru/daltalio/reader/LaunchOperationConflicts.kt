/*
 * Returns the conflicts the given sync engine currently reports.
 */
package ru.daltalio.reader

internal suspend fun launchOperationConflicts(engine: LibrarySyncEngine): List<LibraryConflict> =
    engine.conflicts()
