/*
 * Pairs a reading position with a name and an optional ending.
 */
package ru.daltalio.reader

data class SavedRun(
    val position: ReadingPosition,
    val name: String,
    val ending: String?,
)
