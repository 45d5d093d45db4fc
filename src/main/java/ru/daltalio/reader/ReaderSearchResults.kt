/*
 * Search hits plus a flag marking whether the list was limited.
 */
package ru.daltalio.reader

data class ReaderSearchResults(val hits: List<ReaderSearchHit>, val limited: Boolean)
