/*
 * Captures a reading position so that invoking the action fetches that point's block through
 * inspect.
 */
package ru.daltalio.reader

internal class OnlineRefreshAction(private val online: OnlineStoryRepository, private val point: ReadingPosition) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope): OnlineBlock = online.inspect(point)
}
