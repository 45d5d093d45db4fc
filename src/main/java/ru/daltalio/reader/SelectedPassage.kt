/*
 * Immutable value pairing start and end indices with their text.
 */
package ru.daltalio.reader

data class SelectedPassage(
    val start: Int,
    val end: Int,
    val text: String
)
