/*
 * Runs the operation first, then pairs its text with the engine's conflicts.
 */
package ru.daltalio.reader

internal suspend fun launchOperationResult(
    operation: () -> String,
    engine: LibrarySyncEngine,
): Pair<String, List<LibraryConflict>> =
    operation() to engine.conflicts()
