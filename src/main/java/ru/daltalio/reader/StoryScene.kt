/*
 * Holds one scene's id, title, text, actions and terminal flag.
 */
package ru.daltalio.reader

data class StoryScene(
    val id: String,
    val title: String,
    val text: String,
    val terminal: Boolean,
    val actions: List<StoryAction>
)
