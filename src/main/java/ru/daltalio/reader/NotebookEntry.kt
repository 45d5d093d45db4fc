/*
 * Immutable record of one saved quote, its note and where it sits.
 */
package ru.daltalio.reader

data class NotebookEntry(
    val id: Long,
    val title: String,
    val author: String,
    val position: ReadingPosition,
    val end: Int,
    val quote: String,
    val note: String,
    val updated: Long,
)
