/*
 * One book's reading statistics, identified by slug, with a nullable completion time.
 */
package ru.daltalio.reader

data class BookReadingStat(
    val slug: String,
    val activeMillis: Long,
    val lastReadAt: Long,
    val completedAt: Long?,
    val originalCompleted: Boolean,
    val completedRuns: Int,
    val endingsReached: Int,
)
