/*
 * Submits the account form as either registration followed by consent acceptance, or login.
 * Session calls run on the IO dispatcher, and their results go back into Compose state. Any
 * exception becomes the message, and busy is reset on every exit.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitAccount(
    register: MutableState<Boolean>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    session: SiteSession,
    email: MutableState<String>,
    name: MutableState<String>,
    accepted: MutableState<Boolean>,
    ageConfirmed: MutableState<Boolean>,
    profile: MutableState<SiteProfile>,
    consentPending: MutableState<Boolean>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        if (register.value) {
            // A mismatch throws before any session call, and the catch shows its text.
            check(password.value == confirmation.value) { "Пароли не совпадают" }
            val created = withContext(Dispatchers.IO) {
                registerSite(session, email, password, name, accepted, ageConfirmed)
            }
            profile.value = created
            // Passwords are cleared only after registration succeeds, so a failure keeps them.
            password.value = ""
            confirmation.value = ""
            // If acceptConsents throws, consentPending stays true and the profile is already set.
            consentPending.value = true
            withContext(Dispatchers.IO) { acceptConsents(session) }
            consentPending.value = false
            message.value = "Аккаунт создан. С этим email и паролем можно войти на сайт."
        } else {
            val loggedIn = withContext(Dispatchers.IO) {
                loginSite(session, email, password)
            }
            profile.value = loggedIn
            password.value = ""
            message.value = "Вход подтверждён сайтом"
        }
    } catch (error: Exception) {
        // An exception with no message falls back to a generic connection-failure text.
        message.value = error.message ?: "Не удалось связаться с сайтом"
    } finally {
        busy.value = false
    }
}
