/*
 * Immutable value grouping a character count with remaining and before amounts.
 */
package ru.daltalio.reader

data class ReadingWindow(
    val characters: Int,
    val remaining: Long,
    val before: Long
)
