/*
 * Opens the online reading at a position off the main thread and hands the result to showBlock,
 * with the busy flag set around the load. A failure goes to onError and leaves the shown state
 * unchanged.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadOnlineBlock(busy: MutableState<Boolean>, online: OnlineStoryRepository, position: ReadingPosition, store: ReadingStore, onPosition: (ReadingPosition) -> Unit, blockState: MutableState<OnlineBlock?>, shownOffset: MutableIntState, end: MutableIntState, readonly: MutableState<Boolean>, loadFailed: MutableState<Boolean>, onError: (String) -> Unit) {
    setBusy(busy, true)
    // The saved offset is kept only when the opened block is the saved fragment. For example,
    // fragment "a" at offset 40 opening key "a" gives 40, while key "b" restarts at 0.
    runCatching { withContext(Dispatchers.IO) { openOnline(online, position) } }
        .onSuccess { opened -> showBlock(store, onPosition, blockState, shownOffset, end, readonly, loadFailed, opened, if (opened.key == position.fragment) position.offset else 0) }
        .onFailure { onError(it.message ?: "Не удалось открыть прохождение") }
    // Runs after success and failure alike, because runCatching holds any error.
    setBusy(busy, false)
}
