/*
 * Suspending pass-through that saves reader details through the session and returns the details it
 * yields.
 */
package ru.daltalio.reader

suspend fun saveDetails(session: SiteSession, details: ReaderDetails): ReaderDetails = session.saveReaderDetails(details)
