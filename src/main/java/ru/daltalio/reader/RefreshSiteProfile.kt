/*
 * Returns the profile from the session's refresh call, suspending until done.
 */
package ru.daltalio.reader

internal suspend fun refreshSiteProfile(session: SiteSession): SiteProfile {
    return session.refresh()
}
