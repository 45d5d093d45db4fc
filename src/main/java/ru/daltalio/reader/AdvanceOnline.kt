/*
 * Forwards a chosen option for the current online block to the repository's advance call.
 */
package ru.daltalio.reader

internal suspend fun advanceOnline(online: OnlineStoryRepository, current: OnlineBlock, choice: String): OnlineBlock {
    return online.advance(current, choice)
}
