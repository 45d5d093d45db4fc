/*
 * Keeps a validated news feed in memory and mirrored to an atomic file in app storage. On
 * construction the feed is read from that file, and any read or parse failure leaves an empty
 * list. refresh fetches the feed through the session, throws a user-facing message on any non-200
 * status, then passes the body to save. save validates, writes atomically and only then replaces
 * articles. search filters a list by category and by every query term.
 */
package ru.daltalio.reader

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.time.Instant
import org.json.JSONObject

class NewsRepository(
    context: Context,
    storageName: String = "news-feed.json",
) {
    private val cache = AtomicFile(File(context.filesDir, storageName))

    @Volatile
    var articles: List<NewsArticle> = runCatching {
        val raw = cache.openRead().bufferedReader().use { it.readText() }
        parse(raw)
    }.getOrDefault(emptyList())
        private set

    fun refresh(session: SiteSession) {
        val response = session.request("/api/mobile/news")
        if (response.status != 200) {
            error(
                if (response.status == 404) {
                    "Публикации скоро появятся. Обновите ленту позже."
                } else {
                    "Не удалось обновить ленту. Проверьте подключение."
                },
            )
        }
        val raw = response.body.toString()
        save(raw)
    }

    internal fun save(raw: String) {
        // Parsing first means invalid input throws before the stored file is touched.
        val parsed = parse(raw)
        val stream = cache.startWrite()
        try {
            stream.write(raw.toByteArray())
            cache.finishWrite(stream)
        } catch (error: Exception) {
            cache.failWrite(stream)
            throw error
        }
        // Assigned only after finishWrite succeeds, so memory never gets ahead of disk.
        articles = parsed
    }

    companion object {
        internal fun parse(raw: String): List<NewsArticle> {
            val root = JSONObject(raw)
            // Any other schema value, or a missing key, throws and rejects the whole payload.
            require(root.getInt("schema") == 1)
            val payload = root.getJSONArray("data")
            require(payload.length() <= 500)
            val parsed = payload.objects().map {
                val id = it.getString("id")
                require(Regex("[a-zA-Z0-9_-]{1,80}").matches(id))
                val title = it.getString("title")
                val body = it.getString("body")
                require(title.isNotBlank() && title.length <= 160)
                require(body.isNotBlank() && body.length <= 20_000)
                val category = it.getString("category")
                require(category in listOf("release", "information"))
                val publishedAt = it.getString("publishedAt")
                // Called only to validate: a malformed timestamp throws DateTimeParseException.
                Instant.parse(publishedAt)
                val slug = it.optString("slug").takeUnless { value -> value.isBlank() || value == "null" }
                if (slug != null) require(Regex("[a-z0-9][a-z0-9_-]{0,160}").matches(slug))
                NewsArticle(id, title, body, category, publishedAt, slug)
            }
            // Duplicate ids reject the entire feed rather than dropping one.
            require(parsed.map { it.id }.distinct().size == parsed.size)
            // Newest first, since publishedAt strings are compared as parsed instants.
            return parsed.sortedByDescending { Instant.parse(it.publishedAt) }
        }

        fun search(
            articles: List<NewsArticle>,
            query: String,
            category: String,
        ): List<NewsArticle> {
            // Case-insensitive matching that treats "ё" and "е" as the same letter
            fun String.normalized() = lowercase().replace('ё', 'е')

            // For example, "  Ёлка  новая" gives ["елка", "новая"]. A blank query gives no terms,
            // so all() is true and every article in the category matches.
            val terms = query.trim().normalized().split(Regex("\\s+")).filter(String::isNotBlank)
            return articles.filter { article ->
                (category == "all" || category == article.category) &&
                    terms.all { (article.title + " " + article.body).normalized().contains(it) }
            }
        }
    }
}
