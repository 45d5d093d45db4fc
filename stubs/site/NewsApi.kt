// Stand-in for the site's news feed (part of SiteServer): GET /api/mobile/news serves the articles
// of data/news (one JSON file each), in its files' name order, in the feed's schema 1.
package ru.daltalio.site

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

fun newsApi(site: SiteServer) {
    site.route("GET", "/api/mobile/news") { _ ->
        val articles = File(site.data, "news").listFiles { file -> file.name.endsWith(".json") }.orEmpty()
            .sortedBy { it.name }
            .map { JSONObject(it.readText()) }
            .take(500)
        Reply(200, JSONObject().put("schema", 1).put("data", JSONArray(articles)).toString().toByteArray())
    }
}
