/*
 * Saved reading place in a story, timestamped at creation unless given.
 */
package ru.daltalio.reader

data class ReadingPosition(val slug: String, val mode: String, val edition: String, val run: String, val fragment: String, val offset: Int, val updated: Long = System.currentTimeMillis())
