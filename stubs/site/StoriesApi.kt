// Stand-in for the site's story sessions (part of SiteServer): a playthrough of a story world is
// started with the reader's name and form of address, then walked scene by scene through
// "continue" and choices, with its history, its bookmark and idempotent steps (by X-Request-Id).
// The worlds are data files (stubs/site/data/stories/<slug>.json: scenes with a text, then a next
// scene, choices or the end); the site's text generation is not rebuilt, the texts only take the
// name ({name}) and the masculine or feminine form ({masc|fem}).
package ru.daltalio.site

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** One playthrough: the blocks served so far (the last is current) and the replies by request id. */
class StorySession(val id: String, val world: JSONObject, val owner: String?, val name: String, val gender: String) {
    val blocks = mutableListOf<JSONObject>()
    val replies = mutableMapOf<String, Reply>()
    var bookmark: JSONObject? = null

    private val scenes get() = world.getJSONObject("scenes")
    val episode: String get() = world.getString("episode")
    val current get() = blocks.last()
    val scene get() = scenes.getJSONObject(current.getString("sceneId"))
    val action get() = when {
        scene.has("choices") -> "choice"
        scene.has("next") -> "continue"
        else -> "complete"
    }

    fun enter(sceneId: String) {
        val text = scenes.getJSONObject(sceneId).getString("text").replace("{name}", name)
            .replace(Regex("\\{([^{}|]*)\\|([^{}|]*)\\}")) { it.groupValues[if (gender == "fem") 2 else 1] }
        blocks += JSONObject().put("blockKey", "$sceneId-${blocks.size + 1}").put("sceneId", sceneId).put("text", text)
    }

    /** Scenes from [sceneId] to the nearest end, counting it. */
    private fun remaining(sceneId: String, seen: Set<String> = emptySet()): Int {
        val scene = scenes.getJSONObject(sceneId)
        val next = scene.optJSONArray("choices")?.let { choices -> List(choices.length()) { choices.getJSONObject(it).getString("target") } }
            ?: listOfNotNull(scene.optString("next").ifEmpty { null })
        return 1 + (next.filter { it !in seen }.minOfOrNull { remaining(it, seen + sceneId) } ?: 0)
    }

    fun state(): JSONObject {
        val choices = JSONArray()
        scene.optJSONArray("choices")?.let { all ->
            for (i in 0 until all.length()) all.getJSONObject(i).let { choices.put(JSONObject().put("optionKey", it.getString("optionKey")).put("label", it.getString("label")).put("consequenceHint", it.optString("hint"))) }
        }
        val left = remaining(current.getString("sceneId")) - 1
        return JSONObject().put("sessionId", id).put("episodeSlug", episode).put("world", JSONObject().put("slug", world.getString("slug")))
            .put("currentBlock", JSONObject().put("blockKey", current.getString("blockKey")).put("text", current.getString("text")))
            .put("currentScene", JSONObject().put("sceneId", current.getString("sceneId")).put("sceneKey", current.getString("sceneId")))
            .put("nextAction", action).put("choices", choices)
            .put("progress", JSONObject().put("percent", 100 * blocks.size / (blocks.size + left)))
    }
}

fun storiesApi(site: SiteServer) {
    val sessions = ConcurrentHashMap<String, StorySession>()
    fun world(slug: String) = File(site.data, "stories/$slug.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }
    // The session of the path, checked against the episode and the reader who started it.
    fun session(call: Call, handle: (StorySession) -> Reply): Reply {
        val story = sessions[call.match.groupValues[1]]?.takeIf { it.episode == call.query["episodeSlug"] }
            ?: return error(404, "session_not_found", "Прохождение не найдено")
        if (story.owner != null && call.account?.id != story.owner) {
            return if (call.account == null) error(401, "unauthorized", "Войдите в аккаунт") else error(404, "session_not_found", "Прохождение не найдено")
        }
        return synchronized(story) { handle(story) }
    }
    // A step already taken under the same request id gets the same reply again.
    fun step(call: Call, story: StorySession, allowed: Boolean, target: () -> String): Reply {
        call.requestId?.let { id -> story.replies[id]?.let { return it } }
        if (!allowed) return error(409, "stale_block", "Этот фрагмент уже пройден")
        story.enter(target())
        return json(story.state()).also { reply -> call.requestId?.let { story.replies[it] = reply } }
    }

    site.route("POST", "/api/worlds/([a-z0-9][a-z0-9_-]*)/start") { call ->
        val world = world(call.match.groupValues[1]) ?: return@route error(404, "world_not_found", "История не найдена")
        val profile = call.body.optJSONObject("entryProfile")
        val name = profile?.optString("playerName")?.trim()?.take(60)?.ifEmpty { null } ?: world.getString("defaultName")
        val story = StorySession(newId(), world, call.account?.id, name, if (profile?.optString("playerGender") == "fem") "fem" else "masc")
        story.enter(world.getString("start"))
        sessions[story.id] = story
        json(JSONObject().put("sessionId", story.id).put("readerUrl", "/reader/${story.id}/episode/${story.episode}"))
    }
    site.route("GET", "/api/story_sessions/([A-Za-z0-9_-]+)/current") { call -> session(call) { json(it.state()) } }
    site.route("GET", "/api/story_sessions/([A-Za-z0-9_-]+)/history") { call ->
        session(call) { story ->
            val sceneId = call.query["sceneId"].orEmpty()
            val blocks = story.blocks.filter { it.getString("sceneId") == sceneId }
            if (blocks.isEmpty()) return@session error(404, "scene_not_found", "Сцена не найдена в истории")
            val entries = JSONArray(story.blocks.map { JSONObject().put("sceneId", it.getString("sceneId")).put("blockKey", it.getString("blockKey")) })
            json(JSONObject().put("entries", entries).put("fragment", JSONObject().put("sceneId", sceneId)
                .put("blocks", JSONArray(blocks.map { JSONObject().put("blockKey", it.getString("blockKey")).put("text", it.getString("text")) }))))
        }
    }
    site.route("POST", "/api/story_sessions/([A-Za-z0-9_-]+)/continue") { call ->
        session(call) { story -> step(call, story, story.action == "continue") { story.scene.getString("next") } }
    }
    site.route("POST", "/api/story_sessions/([A-Za-z0-9_-]+)/choices/([A-Za-z0-9_-]+)/select") { call ->
        session(call) { story ->
            val choices = story.scene.optJSONArray("choices") ?: JSONArray()
            val chosen = (0 until choices.length()).map { choices.getJSONObject(it) }.firstOrNull { it.getString("optionKey") == call.match.groupValues[2] }
            step(call, story, chosen != null) { chosen!!.getString("target") }
        }
    }
    site.route("POST", "/api/story_sessions/([A-Za-z0-9_-]+)/bookmark") { call ->
        session(call) { story ->
            val bookmark = call.body.getJSONObject("bookmark")
            if (story.blocks.none { it.getString("blockKey") == bookmark.getString("block_key") && it.getString("sceneId") == bookmark.getString("scene_node_id") }) {
                error(422, "unknown_block", "Фрагмент не найден в прохождении")
            } else {
                story.bookmark = bookmark
                json(JSONObject().put("bookmark", bookmark))
            }
        }
    }
}
