/*
 * Holds one book's catalogue fields as read-only properties. Interactive status, note, reading
 * mode, stories and collection title have defaults when not supplied.
 */
package ru.daltalio.reader

data class Book(
    val slug: String,
    val title: String,
    val author: String,
    val genre: String,
    val category: String,
    val cover: String,
    val logline: String,
    val rating: String,
    val original: Boolean,
    val interactive: Boolean,
    val interactiveStatus: String = "unknown",
    val interactiveNote: String = "",
    val readingMode: String? = null,
    val stories: List<String> = emptyList(),
    val collectionTitle: String = "",
)
