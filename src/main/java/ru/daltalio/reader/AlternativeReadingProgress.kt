/*
 * Looks up a stored reading window for an online block, taking entries from the downloaded catalog
 * feed before the bundled asset. Any missing key, failed require or parse error makes window
 * return null through runCatching.
 */
package ru.daltalio.reader

import android.content.Context
import java.io.File
import org.json.JSONObject

class AlternativeReadingProgress(private val context: Context) {
    private val bundled by lazy { JSONObject(context.assets.open("alternative-progress.json").bufferedReader().use { it.readText() }) }
    private var incoming: JSONObject? = null
    /**
     * MIN_VALUE makes the first call read the feed, even when the file is absent and lastModified
     * gives 0.
     */
    private var feedModified = Long.MIN_VALUE
    fun window(block: OnlineBlock): ReadingWindow? = runCatching {
        val feed = File(context.filesDir, "catalog-feed.json")
        // Re-read the downloaded feed only when its modification time changes
        if (feed.lastModified() != feedModified) { incoming = runCatching { JSONObject(feed.readText()).optJSONObject("alternativeProgress") }.getOrNull(); feedModified = feed.lastModified() }
        // The feed overrides bundled data slug by slug, not as a whole.
        val source = if (incoming?.has(block.slug) == true) incoming!! else bundled
        val progress = source.getJSONObject(block.slug)
        require(progress.getInt("schema") == 1)
        val windows = progress.getJSONObject("windows")
        // Falls back to the current scene's sceneKey, or to block.scene when that field is absent.
        val scene = windows.getJSONObject(if (windows.has(block.key)) block.key else block.raw.getJSONObject("currentScene").optString("sceneKey", block.scene))
        val characters = scene.getInt("characters"); val remaining = scene.getLong("remaining"); val before = scene.getLong("before")
        // The stored window applies only if the block text length is within 15% of the recorded character count
        require(characters > 0 && remaining >= 0 && before >= 0 && block.text.length.toDouble() / characters in .85..1.15)
        // Complete blocks report zero remaining; an incomplete block with zero remaining yields
        // null.
        if (block.complete) ReadingWindow(characters, 0, before)
        else { require(remaining > 0); ReadingWindow(characters, remaining, before) }
    }.getOrNull()
}
