/*
 * Suspends while the session refreshes and returns its reader details.
 */
package ru.daltalio.reader

internal suspend fun refreshReaderDetails(session: SiteSession): ReaderDetails {
    return session.refreshReaderDetails()
}
