// Stand-in for the site's library sync (part of SiteServer): each account keeps its records
// (positions, bookmarks, shelf, notes, statistics) with versions and deletions in memory. The
// app pulls the changes after a cursor, and pushes batches that are applied whole only when every
// base version is still the stored one (409 otherwise); a batch resent with the same request id
// gets the answer it got the first time.
package ru.daltalio.site

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

private const val PROTOCOL = "daltalio-library-v1"
private val COLLECTIONS = listOf("positions", "bookmarks", "shelf", "notes", "statistics")

/** One account's library: the records by collection and id, each with the change number that last wrote it. */
private class LibraryRecords {
    val records = LinkedHashMap<Pair<String, String>, Pair<Long, JSONObject>>()
    val answers = HashMap<String, JSONArray>()
    var sequence = 0L
}

fun libraryApi(site: SiteServer) {
    val libraries = ConcurrentHashMap<String, LibraryRecords>()
    fun reply(account: Account, data: JSONObject) = json(data.put("accountId", account.id).put("protocol", PROTOCOL))
    fun library(call: Call, block: (Account, LibraryRecords) -> Reply): Reply {
        val account = call.account ?: return error(401, "unauthorized", "Войдите в аккаунт")
        val library = libraries.getOrPut(account.id) { LibraryRecords() }
        return synchronized(library) { block(account, library) }
    }

    site.route("GET", "/api/mobile/library/capabilities") { call ->
        library(call) { account, _ -> reply(account, JSONObject().put("collections", JSONArray(COLLECTIONS))) }
    }
    site.route("GET", "/api/mobile/library/changes") { call ->
        library(call) { account, library ->
            val limit = (call.query["limit"]?.toIntOrNull() ?: 100).coerceIn(1, 100)
            val after = call.query["cursor"].orEmpty().ifEmpty { "0" }.toLong()
            val newer = library.records.values.filter { it.first > after }.sortedBy { it.first }
            val page = newer.take(limit)
            reply(account, JSONObject().put("changes", JSONArray(page.map { it.second }))
                .put("cursor", (page.lastOrNull()?.first ?: after).toString()).put("hasMore", newer.size > limit))
        }
    }
    site.route("POST", "/api/mobile/library/sync") { call ->
        library(call) { account, library ->
            val body = call.body
            val requestId = call.requestId ?: body.optString("requestId")
            val changes = body.optJSONArray("changes") ?: JSONArray()
            when {
                body.optString("protocol") != PROTOCOL || body.optString("accountId") != account.id ->
                    error(422, "protocol", "Пакет другого аккаунта или протокола")
                requestId.isBlank() || requestId != body.optString("requestId") -> error(422, "request", "Нет идентификатора запроса")
                changes.length() > 50 -> error(413, "too_large", "В пакете больше 50 записей")
                library.answers[requestId] != null -> reply(account, JSONObject().put("records", library.answers[requestId]))
                else -> {
                    val items = List(changes.length()) { changes.getJSONObject(it) }
                    items.forEach { change ->
                        require(change.getString("collection") in COLLECTIONS && change.getString("id").matches(Regex("[a-f0-9]{64}")))
                        require(if (change.getBoolean("deleted")) change.isNull("payload") else change.get("payload") is JSONObject)
                    }
                    val stale = items.any { change ->
                        val stored = library.records[change.getString("collection") to change.getString("id")]
                        change.getLong("baseVersion") != (stored?.second?.getLong("version") ?: 0L)
                    }
                    if (stale) return@library error(409, "conflict", "Запись изменилась на другом устройстве")
                    val written = JSONArray(items.map { change ->
                        val key = change.getString("collection") to change.getString("id")
                        val version = (library.records[key]?.second?.getLong("version") ?: 0L) + 1
                        val record = JSONObject().put("collection", key.first).put("id", key.second).put("version", version)
                            .put("deleted", change.getBoolean("deleted")).put("payload", change.get("payload"))
                        library.records.remove(key)
                        library.records[key] = ++library.sequence to record
                        record
                    })
                    library.answers[requestId] = written
                    reply(account, JSONObject().put("records", written))
                }
            }
        }
    }
}
