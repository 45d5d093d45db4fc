/*
 * Passes the provider and link flag to session.beginSocial and returns its string.
 */
package ru.daltalio.reader

internal class BeginSocialAddress(private val session: SiteSession, private val provider: String, private val link: Boolean) { suspend operator fun invoke(): String = session.beginSocial(provider, link) }
