/*
 * Returns the repository's cached block for a position, or null when it has none.
 */
package ru.daltalio.reader

internal suspend fun cachedOnline(online: OnlineStoryRepository, position: ReadingPosition): OnlineBlock? {
    return online.cached(position)
}
