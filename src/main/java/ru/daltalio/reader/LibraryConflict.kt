/*
 * Holds the local and remote CloudRecord for one id in a collection; as a data class, equality
 * compares all four fields.
 */
package ru.daltalio.reader

data class LibraryConflict(val id: String, val collection: String, val local: CloudRecord, val remote: CloudRecord)
