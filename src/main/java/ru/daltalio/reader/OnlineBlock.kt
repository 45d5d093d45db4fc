/*
 * Holds one text block of an online reading session, with its choices and raw JSON, and builds a
 * reading position inside it.
 */
package ru.daltalio.reader

import org.json.JSONObject

data class OnlineBlock(
    val sessionId: String,
    val episode: String,
    val slug: String,
    val key: String,
    val scene: String,
    val text: String,
    val action: String,
    val choices: List<OnlineChoice>,
    val percent: Int?,
    val raw: JSONObject,
    val readingProgress: ReadingProgressFrame? = null,
    val historical: Boolean = false
) {
    val complete: Boolean
        get() = action == "complete"

    /**
     * The offset is clamped to 0..text.length, so 50 on a 30-character text gives 30.
     */
    fun position(offset: Int = 0): ReadingPosition =
        ReadingPosition(slug, "online", "online-v1", sessionId, key, offset.coerceIn(0, text.length))
}
