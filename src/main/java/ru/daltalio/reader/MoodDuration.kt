/*
 * Holds a reading-time range in minutes and formats it as a Russian label.
 */
package ru.daltalio.reader

data class MoodDuration(val minimum: Int, val maximum: Int) {
    val label: String
        get() = if (minimum == maximum) {
            "Около $minimum мин"
        } else {
            "Примерно $minimum–$maximum мин"
        }
}
