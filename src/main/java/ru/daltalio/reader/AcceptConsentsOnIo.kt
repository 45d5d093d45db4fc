/*
 * Blocking delegate to the session's consent acceptance, which acceptConsentsAndReport runs inside
 * Dispatchers.IO.
 */
package ru.daltalio.reader

fun acceptConsentsOnIo(session: SiteSession) = session.acceptConsents()
