/*
 * Per-story reading statistics: active time, start, last read, completion and ending.
 */
package ru.daltalio.reader

data class ReadingStatEntry(val slug: String, val mode: String, val edition: String, val run: String, val activeMillis: Long, val startedAt: Long, val lastReadAt: Long, val completedAt: Long?, val endingId: String?)
