/*
 * Saves edited reader details off the main thread and updates shared Compose state with the
 * result.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveReaderDetails(
    session: SiteSession,
    details: ReaderDetails,
    readerDetails: MutableState<ReaderDetails?>,
    detailsDialog: MutableState<Boolean>,
    message: MutableState<String?>,
    detailsMessage: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val saved = withContext(Dispatchers.IO) {
            session.saveReaderDetails(details)
        }
        // Keeps the details the session returns rather than those submitted.
        readerDetails.value = saved
        detailsDialog.value = false
        message.value = "Данные профиля сохранены"
    } catch (error: Exception) {
        // On failure the dialog stays open and the error shows in its own field.
        detailsMessage.value = error.message ?: "Не удалось сохранить данные"
    } finally {
        busy.value = false
    }
}
