/*
 * Binds a block and a choice so that invoking the action advances the story through the
 * repository, always passing true.
 */
package ru.daltalio.reader

internal class OnlineAdvanceAction(
    private val online: OnlineStoryRepository,
    private val current: OnlineBlock,
    private val choice: String,
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope): OnlineBlock =
        online.advance(current, choice, true)
}
