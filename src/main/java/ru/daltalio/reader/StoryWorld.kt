/*
 * Bundles a world's scenes with its id, version and start value.
 */
package ru.daltalio.reader

data class StoryWorld(val id: String, val version: String, val start: String, val scenes: List<StoryScene>)
