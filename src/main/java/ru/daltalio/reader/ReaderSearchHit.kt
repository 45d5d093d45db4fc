/*
 * One search match: its destination, excerpt text and percent value.
 */
package ru.daltalio.reader

data class ReaderSearchHit(val destination: ReaderDestination, val excerpt: String, val percent: Int)
