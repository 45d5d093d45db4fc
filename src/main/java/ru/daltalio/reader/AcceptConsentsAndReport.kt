/*
 * Runs the session's consent acceptance on the IO dispatcher, then reports the result through
 * Compose state. Success clears the pending flag and sets a confirmation message, while failure
 * shows the exception text or a fallback.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun acceptConsentsAndReport(
    session: SiteSession,
    consentPending: MutableState<Boolean>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            acceptConsentsOnIo(session)
        }
        consentPending.value = false
        message.value = "Документы подтверждены"
    } catch (error: Exception) {
        message.value = error.message ?: "Не удалось подтвердить документы"
    } finally {
        // The busy flag is reset in finally, so it drops after both success and failure.
        busy.value = false
    }
}
