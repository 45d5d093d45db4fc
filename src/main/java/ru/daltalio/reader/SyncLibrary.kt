/*
 * Runs one library sync and returns the string the engine gives back.
 */
package ru.daltalio.reader

internal suspend fun runSync(syncEngine: LibrarySyncEngine): String {
    return syncEngine.sync()
}
