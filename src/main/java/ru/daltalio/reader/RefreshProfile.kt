/*
 * Fetches an updated SiteProfile by delegating to the session's refresh call.
 */
package ru.daltalio.reader

internal class RefreshProfile(private val session: SiteSession) { suspend operator fun invoke(): SiteProfile = session.refresh() }
