/*
 * Binds a remote block so that invoking the action saves it and returns the repository's result.
 */
package ru.daltalio.reader

private class OnlineSaveAction(private val online: OnlineStoryRepository, private val remote: OnlineBlock) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope): OnlineBlock = online.save(remote)
}
