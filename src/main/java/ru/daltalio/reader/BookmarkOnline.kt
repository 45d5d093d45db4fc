/*
 * Saves an online bookmark for the current block at the currently shown offset.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState

internal suspend fun bookmarkOnline(online: OnlineStoryRepository, current: OnlineBlock, shownOffset: MutableIntState) {
    online.bookmark(current, shownOffsetValue(shownOffset))
}

/**
 * Reads the offset at call time, so the bookmark gets the value from that moment.
 */
private fun shownOffsetValue(state: MutableIntState) = state.intValue
