/*
 * Logs out on the IO dispatcher and reports the result through a message, clearing the profile
 * either way.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun logoutAndReport(
    session: SiteSession,
    message: MutableState<String>,
    profile: MutableState<SiteProfile?>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            logoutOnIo(session)
        }
        message.value = "Вы вышли из аккаунта"
    } catch (error: Exception) {
        // The exception is not shown to the user. This message tells them that only the local
        // sign-out is certain.
        message.value = "На телефоне вход завершён. Серверный выход не подтверждён: проверьте сеть."
    } finally {
        // Because this runs in finally, the profile is cleared even when the server logout throws.
        profile.value = null
        busy.value = false
    }
}
