/*
 * Blocking delegate to the session logout, which logoutAndReport runs inside Dispatchers.IO.
 */
package ru.daltalio.reader

fun logoutOnIo(session: SiteSession) = session.logout()
