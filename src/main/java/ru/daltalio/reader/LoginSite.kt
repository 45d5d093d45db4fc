/*
 * Logs in through the session with the current email and password values and returns the resulting
 * profile.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState

internal suspend fun loginSite(
    session: SiteSession,
    email: MutableState<String>,
    password: MutableState<String>,
): SiteProfile {
    return session.login(email.value, password.value)
}
