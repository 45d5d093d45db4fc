/*
 * Per-slug favorite, queued and read flags with an updated timestamp, all defaulting off.
 */
package ru.daltalio.reader

data class ShelfEntry(
    val slug: String,
    val favorite: Boolean = false,
    val queued: Boolean = false,
    val read: Boolean = false,
    val updated: Long = 0
)
