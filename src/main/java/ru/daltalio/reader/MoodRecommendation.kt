/*
 * Pairs a book with its mood metadata and an optional duration range.
 */
package ru.daltalio.reader

data class MoodRecommendation(
    val book: Book,
    val metadata: ReadingMoodMetadata,
    val duration: MoodDuration?,
)
