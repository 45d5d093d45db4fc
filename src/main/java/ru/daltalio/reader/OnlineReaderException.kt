/*
 * An error carrying a numeric status and an optional error code next to its message.
 */
package ru.daltalio.reader

class OnlineReaderException(
    val status: Int,
    message: String,
    val errorCode: String? = null
) : IllegalStateException(message)
