/*
 * Wraps a list of scenes as one segment with derived text, actions and key.
 */
package ru.daltalio.reader

data class StorySegment(val scenes: List<StoryScene>, val mode: String, val next: String?) {
    val text: String get() = scenes.joinToString("\n\n") { it.text }
    val actions: List<StoryAction> get() = scenes.last().actions
    /**
     * For scenes "a" then "c" the key is "a__c"; throws when scenes is empty.
     */
    val key: String get() = "${scenes.first().id}__${scenes.last().id}"
}
