/*
 * Loads reader details off the main thread and writes the result into Compose state shared with
 * the caller.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadReaderDetails(
    session: SiteSession,
    readerDetails: MutableState<ReaderDetails?>,
    detailsMessage: MutableState<String?>,
    busy: MutableState<Boolean>,
    detailsDialog: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) { session.refreshReaderDetails() }
    }.onSuccess { details ->
        readerDetails.value = details
    }.onFailure { error ->
        detailsMessage.value = error.message ?: ""
    }
    busy.value = false
    // Runs after success or failure, so the dialog always opens; a failure without a message
    // leaves an empty string.
    detailsDialog.value = true
}
