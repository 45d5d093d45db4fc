/*
 * Holds mood filter choices, by default all forms and sections with heavy items excluded.
 */
package ru.daltalio.reader

data class MoodFilter(
    val form: String = "all",
    val section: String = "all",
    val maxMinutes: Int? = null,
    val excludeHeavy: Boolean = true,
    val onlyEasy: Boolean = false,
)
