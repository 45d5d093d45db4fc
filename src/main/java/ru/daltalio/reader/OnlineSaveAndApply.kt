/*
 * Saves a block taken from the site on the IO dispatcher and, if the reader is still in the same
 * session, shows the saved block and clears the conflict state. activePosition is read only after
 * the save returns, so a session switch that happens during the wait is respected. show reports
 * whether the saved block was applied at acceptedOffset, and the conflict, access message and
 * dialog are reset only when it returns true.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OnlineSaveAndApply(
    private val online: OnlineStoryRepository,
    private val remote: OnlineBlock,
    private val acceptedOffset: Int,
    private val activePosition: State<ReadingPosition>,
    private val onPosition: (ReadingPosition) -> Unit,
    private val store: ReadingStore,
    private val onError: (String) -> Unit,
    private val blockState: MutableState<OnlineBlock?>,
    private val shownOffset: MutableIntState,
    private val end: MutableIntState,
    private val readonly: MutableState<Boolean>,
    private val loadFailed: MutableState<Boolean>,
    private val serverConflict: MutableState<OnlineBlock?>,
    private val accessMessage: MutableState<String>,
    private val notice: MutableState<String>,
    private val conflictDialog: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Every save failure but a cancellation is caught here and reported through onError, and
        // busy is cleared either way; a cancelled scope stops at once.
        runCatching {
            withContext(Dispatchers.IO) {
                online.save(remote)
            }
        }.onSuccess { saved ->
            val current = activePosition.value
            // Because && short-circuits, show runs only when current.run equals remote.sessionId.
            // If the reader moved to another run while the save was in flight, nothing is shown or
            // cleared.
            if (current.run == remote.sessionId && show(
                    onPosition,
                    store,
                    onError,
                    blockState,
                    shownOffset,
                    end,
                    readonly,
                    loadFailed,
                    saved,
                    acceptedOffset,
                )
            ) {
                // These resets follow a successful show, so a rejected block leaves any pending
                // conflict and its dialog in place.
                serverConflict.value = null
                accessMessage.value = ""
                notice.value = "Открыто место на сайте"
                conflictDialog.value = false
            }
        }.onFailure {
            if (it is CancellationException) throw it
            onError("Не удалось сохранить место на сайте. Место на телефоне не изменено.")
        }
        busy.value = false
    }
}
