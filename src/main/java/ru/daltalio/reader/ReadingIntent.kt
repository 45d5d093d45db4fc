/*
 * A reading intent, identified by id, with title and description.
 */
package ru.daltalio.reader

data class ReadingIntent(val id: String, val title: String, val description: String)
