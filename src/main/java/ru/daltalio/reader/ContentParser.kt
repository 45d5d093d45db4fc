/*
 * Turns raw story JSON into a StoryWorld of scenes and their actions, and tags the world with a
 * SHA-256 hex digest of the exact raw text.
 */
package ru.daltalio.reader

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal object ContentParser {
    fun world(raw: String): StoryWorld {
        val root = JSONObject(raw)
        val scenes = root.getJSONArray("scenes").objects().map { scene ->
            val actions = (scene.optJSONArray("actions") ?: JSONArray()).objects().map { action ->
                StoryAction(action.getString("action_id"), action.getString("label"),
                    action.optString("next_scene_id").takeUnless { it.isBlank() || action.isNull("next_scene_id") },
                    action.optString("action_type", "continue"))
            }
            StoryScene(scene.getString("scene_id"), scene.getString("title"), scene.getString("text"),
                scene.optBoolean("terminal"), actions)
        }
        return StoryWorld(root.getString("world_id"), sha256(raw.toByteArray()),
            root.getString("default_start_scene_id"), scenes)
    }

    /**
     * Each byte gives two lowercase hex digits, so the result is always 64 characters.
     */
    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }
}
