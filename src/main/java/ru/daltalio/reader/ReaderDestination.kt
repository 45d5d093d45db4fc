/*
 * Immutable value of fragment and offset, plus a lastPage flag defaulting to false.
 */
package ru.daltalio.reader

data class ReaderDestination(val fragment: Int, val offset: Int, val lastPage: Boolean = false)
