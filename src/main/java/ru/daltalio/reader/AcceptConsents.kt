/*
 * Hands consent acceptance to the session and suspends until it completes.
 */
package ru.daltalio.reader

internal suspend fun acceptConsents(session: SiteSession) {
    session.acceptConsents()
}
