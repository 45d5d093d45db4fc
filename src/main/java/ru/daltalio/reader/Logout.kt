/*
 * Signs out through the session on the IO dispatcher and tells the user the result.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun logout(
    session: SiteSession,
    message: MutableState<String?>,
    profile: MutableState<SiteProfile?>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { session.logout() }
        message.value = "Вы вышли из аккаунта"
    } catch (_: Exception) {
        message.value = "На телефоне вход завершён. Серверный выход не подтверждён: проверьте сеть."
    } finally {
        // Runs even when the server call throws, so the local profile is always cleared and busy
        // released.
        profile.value = null
        busy.value = false
    }
}
