// Stand-in for the site's catalog and books (part of SiteServer): GET /api/mobile/catalog (the
// works, the collection stories and a manifest of each published edition), GET /api/worlds (the
// older list of works alone), GET /reader-content/<slug>/<edition>/<index>.json (a fragment of an
// edition), GET /worlds/<slug> (the book page with its history and why-read sections) and
// GET /api/mobile/worlds/<slug>/story (a book's interactive world, as the app's asset holds it).
// Data: data/catalog/works.json and stories.json (the cards), editions/<slug>/<edition>/<i>.json
// (the fragments of each edition; lengths and hashes are computed from their texts),
// pages/<slug>.json (the texts of the book page) and worlds/<slug>.json (the worlds).
package ru.daltalio.site

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

private fun cards(site: SiteServer, name: String) = JSONArray(File(site.data, "catalog/$name").readText())

/** The edition of a work that the site publishes: its only edition folder, if any. */
private fun edition(site: SiteServer, slug: String): File? =
    File(site.data, "catalog/editions/$slug").listFiles { file -> file.isDirectory }?.singleOrNull()

private fun fragments(edition: File) = edition.listFiles { file -> file.name.endsWith(".json") }.orEmpty()
    .sortedBy { it.name.removeSuffix(".json").toInt() }.map { JSONObject(it.readText()) }

private fun manifest(edition: File): JSONObject {
    val chunks = JSONArray()
    var start = 0
    fragments(edition).forEach { fragment ->
        val text = fragment.getString("text")
        chunks.put(JSONObject().put("index", fragment.getInt("index")).put("start", start).put("length", text.length)
            .put("hash", sha256(text)).put("label", fragment.optString("label", "Фрагмент ${fragment.getInt("index") + 1}")))
        start += text.length
    }
    return JSONObject().put("edition", edition.name).put("length", start).put("chunks", chunks)
}

fun catalogApi(site: SiteServer) {
    site.route("GET", "/api/mobile/catalog") { _ ->
        val works = cards(site, "works.json")
        val stories = cards(site, "stories.json")
        val manifests = JSONObject()
        for (list in listOf(works, stories)) for (i in 0 until list.length()) {
            val card = list.getJSONObject(i)
            val edition = edition(site, card.getString("slug"))
            edition?.let { manifests.put(card.getString("slug"), manifest(it)) }
            card.put("originalAvailable", edition != null)
        }
        val meta = JSONObject().put("count", works.length()).put("total", works.length()).put("hasMore", false)
        Reply(200, JSONObject().put("data", works).put("searchStories", stories).put("manifests", manifests).put("meta", meta).toString().toByteArray())
    }
    site.route("GET", "/api/worlds") { _ -> json(cards(site, "works.json")) }
    site.route("GET", "/reader-content/([a-z0-9][a-z0-9_-]*)/([a-f0-9]{64})/([0-9]+)\\.json") { call ->
        val (slug, edition, index) = call.match.destructured
        val file = File(site.data, "catalog/editions/$slug/$edition/${index.toInt()}.json")
        if (file.isFile) Reply(200, file.readBytes()) else error(404, "not_found", "Фрагмент не найден")
    }
    site.route("GET", "/api/mobile/worlds/([a-z0-9][a-z0-9_-]*)/story") { call ->
        val world = File(site.data, "catalog/worlds/${call.match.groupValues[1]}.json")
        if (world.isFile) json(JSONObject(world.readText())) else error(404, "not_found", "История не найдена")
    }
    site.route("GET", "/worlds/([a-z0-9][a-z0-9_-]*)") { call ->
        val slug = call.match.groupValues[1]
        val page = File(site.data, "catalog/pages/$slug.json")
        val card = listOf("works.json", "stories.json").map { cards(site, it) }
            .flatMap { list -> (0 until list.length()).map(list::getJSONObject) }.firstOrNull { it.getString("slug") == slug }
        if (!page.isFile || card == null) error(404, "not_found", "Страница не найдена") else {
            val texts = JSONObject(page.readText())
            fun section(id: String, title: String, text: String) = "<section aria-labelledby=\"$id\"><h2 id=\"$id\">$title</h2>" +
                "<p class=\"book-section-label\">${card.getString("title")}</p>" +
                text.split("\n\n").joinToString("") { "<p>${it.replace("&", "&amp;").replace("<", "&lt;")}</p>" } + "</section>"
            html("<h1>${card.getString("title")}</h1>" + section("book-history-title", "История произведения", texts.getString("history")) +
                section("book-value-title", "Зачем читать", texts.getString("whyRead")))
        }
    }
}
