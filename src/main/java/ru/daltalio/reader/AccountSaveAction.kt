/*
 * Saves edited reader details on the IO dispatcher and writes the outcome into Compose state
 * holders; busy is reset in finally whether saving succeeds or throws.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AccountSaveAction(private val session: SiteSession, private val value: ReaderDetails, private val readerDetails: MutableState<ReaderDetails>, private val detailsDialog: MutableState<Boolean>, private val message: MutableState<String>, private val detailsMessage: MutableState<String>, private val busy: MutableState<Boolean>) {
    suspend operator fun invoke() {
        try {
            val details = withContext(Dispatchers.IO) { saveDetails(session, value) }
            // State changes happen only after saveDetails returns; on any Exception the dialog
            // stays open and shows the error text instead.
            readerDetails.value = details; detailsDialog.value = false
            message.value = "Данные профиля сохранены"
        } catch (exceptionValue: Exception) { detailsMessage.value = exceptionValue.message ?: "Не удалось сохранить данные" } finally { busy.value = false }
    }
}
