/*
 * Wraps daltalioContentRestartOriginal as a no-argument callback. The object keeps both
 * repositories, the store, the navigation and the state holders, including the error holder, and
 * forwards all of them on each call, so every read and write of that state happens inside the
 * function.
 */
package ru.daltalio.reader

internal class DaltalioRestartOriginal(
    private val repo: BookRepository,
    private val store: ReadingStore,
    private val selected: androidx.compose.runtime.MutableState<String>,
    private val online: OnlineStoryRepository,
    private val previewPosition: androidx.compose.runtime.MutableState<ReadingPosition?>,
    private val position: androidx.compose.runtime.MutableState<ReadingPosition?>,
    private val navigation: AppNavigation,
    private val backupBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val screen: androidx.compose.runtime.MutableState<String>,
    private val revision: androidx.compose.runtime.MutableIntState,
    private val error: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        daltalioContentRestartOriginal(repo, store, selected, online, previewPosition, position, navigation, backupBusy, screen, revision, error)
    }
}
