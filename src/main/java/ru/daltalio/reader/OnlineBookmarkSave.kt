/*
 * Runs the bookmark action on the IO dispatcher and turns any failure into a notice for the reader
 * instead of an exception. On success, notice is left as it was.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class OnlineBookmarkSave(
    private val online: OnlineStoryRepository,
    private val current: OnlineBlock,
    private val shownOffset: MutableIntState,
    private val notice: MutableState<String>,
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        runCatching {
            withContext(Dispatchers.IO) {
                OnlineBookmarkAction(
                    online,
                    current,
                    shownOffset,
                )(this)
            }
        }.onFailure {
            // runCatching catches every Throwable, so any kind of failure gets this message, which
            // says the bookmark is kept on the phone while sync is unavailable.
            notice.value = "Закладка сохранена на телефоне. Синхронизация пока недоступна."
        }
    }
}
