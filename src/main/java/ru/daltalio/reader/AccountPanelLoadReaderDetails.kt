/*
 * Loads reader details off the main thread and publishes the outcome through the caller's Compose
 * state holders.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun accountPanelLoadReaderDetails(

    session: SiteSession,

    readerDetails: MutableState<ReaderDetails>,

    detailsMessage: MutableState<String>,

    busy: MutableState<Boolean>,

    detailsDialog: MutableState<Boolean>,

) {

    // A failure leaves readerDetails unchanged and stores its message, or an empty string when it
    // has none.
    runCatching { withContext(Dispatchers.IO) { session.refreshReaderDetails() } }

        .onSuccess { readerDetails.value = it }

        .onFailure { detailsMessage.value = it.message.orEmpty() }

    busy.value = false

    // The dialog opens either way, showing details or the error message
    detailsDialog.value = true

}
