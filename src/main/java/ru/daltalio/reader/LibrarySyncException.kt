/*
 * An IllegalStateException that also carries an integer status code.
 */
package ru.daltalio.reader

internal class LibrarySyncException(val status: Int, message: String) : IllegalStateException(message)
