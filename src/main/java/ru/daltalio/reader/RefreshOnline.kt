/*
 * Fetches a fresh block for the given position from the repository.
 */
package ru.daltalio.reader

internal suspend fun refreshOnline(online: OnlineStoryRepository, position: ReadingPosition): OnlineBlock {
    return online.refresh(position)
}
