/*
 * Immutable record of one book's download size, fragment counts and flags.
 */
package ru.daltalio.reader

data class DownloadInfo(
    val slug: String,
    val bytes: Long,
    val cachedFragments: Int,
    val totalFragments: Int,
    val complete: Boolean,
    val bundled: Boolean
)
