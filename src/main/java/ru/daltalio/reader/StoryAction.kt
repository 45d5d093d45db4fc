/*
 * StoryEngine follows an action's next scene id and treats the type "choice" as a choice point.
 */
package ru.daltalio.reader

data class StoryAction(
    val id: String,
    val label: String,
    val next: String?,
    val type: String,
)
