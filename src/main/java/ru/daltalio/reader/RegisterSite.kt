/*
 * Registers through the session using the form's five state values, read once when called, and
 * returns the created profile.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState

internal suspend fun registerSite(
    session: SiteSession,
    email: MutableState<String>,
    password: MutableState<String>,
    name: MutableState<String>,
    accepted: MutableState<Boolean>,
    ageConfirmed: MutableState<Boolean>,
): SiteProfile {
    // The values are passed by position, so reordering them changes what the session receives.
    return session.register(
        email.value,
        password.value,
        name.value,
        accepted.value,
        ageConfirmed.value,
    )
}
