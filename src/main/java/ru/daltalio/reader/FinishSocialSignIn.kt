/*
 * Completes social sign-in through the session and returns the resulting SiteProfile.
 */
package ru.daltalio.reader

internal class FinishSocialSignIn(private val session: SiteSession) { suspend operator fun invoke(): SiteProfile = session.finishSocial() }
