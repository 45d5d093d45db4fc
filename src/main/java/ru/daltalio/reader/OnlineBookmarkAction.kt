/*
 * Saves a bookmark for the bound block at the value shownOffset holds when the action is invoked,
 * not when it is built.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState

internal class OnlineBookmarkAction(
    private val online: OnlineStoryRepository,
    private val current: OnlineBlock,
    private val shownOffset: MutableIntState,
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) =
        online.bookmark(current, shownOffset.intValue)
}
