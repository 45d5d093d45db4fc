/*
 * Groups overall reading totals with a list of per-book statistics; as a data class it compares by
 * value.
 */
package ru.daltalio.reader

data class ReadingStatsSummary(
    val recordingStartedAt: Long,
    val activeMillis: Long,
    val startedWorks: Int,
    val completedWorks: Int,
    val completedOriginals: Int,
    val completedRuns: Int,
    val endingsReached: Int,
    val books: List<BookReadingStat>
)
