/*
 * Deletes the account on the IO dispatcher using the password held in state, then updates Compose
 * state. The profile, consent flag, dialog and typed password are reset, and a message reports the
 * outcome.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteAccountAndReport(
    session: SiteSession,
    deletePassword: MutableState<String>,
    profile: MutableState<SiteProfile?>,
    consentPending: MutableState<Boolean>,
    deleteDialog: MutableState<Boolean>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            deleteAccountOnIo(session, deletePassword)
        }
        // These resets run only when the deletion returns without throwing. On failure the dialog
        // and password stay in place, so the user can retry.
        profile.value = null
        consentPending.value = false
        deleteDialog.value = false
        deletePassword.value = ""
        message.value = "Аккаунт удалён"
    } catch (error: Exception) {
        message.value = error.message ?: "Не удалось удалить аккаунт"
    } finally {
        busy.value = false
    }
}
