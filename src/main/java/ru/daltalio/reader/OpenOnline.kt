/*
 * Opens the online reading by refreshing it from the given position.
 */
package ru.daltalio.reader

internal suspend fun openOnline(online: OnlineStoryRepository, position: ReadingPosition): OnlineBlock {
    return online.refresh(position)
}
