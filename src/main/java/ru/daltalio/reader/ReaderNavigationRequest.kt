/*
 * Request snapshot; the guard deems it current only while all four fields still match.
 */
package ru.daltalio.reader

internal data class ReaderNavigationRequest(
    val generation: Long,
    val position: ReadingPosition,
    val readonly: Boolean,
    val durable: ReadingPosition?,
)
