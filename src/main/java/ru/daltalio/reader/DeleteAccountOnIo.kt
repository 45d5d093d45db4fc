/*
 * Reads the password from state at call time and passes it to the session's account deletion.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState

fun deleteAccountOnIo(
    session: SiteSession,
    deletePassword: MutableState<String>,
) = session.deleteAccount(deletePassword.value)
