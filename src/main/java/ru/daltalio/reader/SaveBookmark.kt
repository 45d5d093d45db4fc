/*
 * Saves the bookmark on the IO dispatcher and turns any failure into a fixed user notice.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveBookmark(online: OnlineStoryRepository, current: OnlineBlock, shownOffset: MutableIntState, notice: MutableState<String>) {
    // The error is not passed on, and a successful save leaves the notice as it was.
    runCatching { withContext(Dispatchers.IO) { bookmarkOnline(online, current, shownOffset) } }
        .onFailure { setNotice(notice, "Закладка сохранена на телефоне. Синхронизация пока недоступна.") }
}

private fun setNotice(state: MutableState<String>, value: String) { state.value = value }
