/*
 * Supplies a book's editorial texts by slug. saved reads a per-slug file under filesDir first,
 * then the bundled book-info.json asset, and never uses the network. refresh fetches the site's
 * worlds page when no cached copy is less than a day old. It extracts two sections with parsePage,
 * writes them atomically with a fetchedAt stamp, and falls back to saved if any step fails.
 */
package ru.daltalio.reader

import android.content.Context
import android.text.Html
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class BookInformationRepository(private val context: Context) {
    /**
     * Parsed on first access, and only the data object is kept, keyed by slug.
     */
    private val bundled by lazy {
        val text = context.assets.open("book-info.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        JSONObject(text).getJSONObject("data")
    }

    private fun cache(slug: String): File {
        // The slug must be 1 to 161 chars of lowercase letters, digits, _ or -, starting with a
        // letter or digit, so the path stays inside book-information. saved catches a rejection
        // and tries the bundle, while refresh lets it escape.
        require(Regex("[a-z0-9][a-z0-9_-]{0,160}").matches(slug))
        return File(context.filesDir, "book-information/$slug.json")
    }

    private fun decode(source: JSONObject): BookInformation {
        val info = BookInformation(
            source.getString("history"),
            source.getString("whyRead")
        )
        // getString throws on a missing key and require throws on blank or over-60000-char text,
        // so either failure sends callers to their fallback.
        require(info.history.isNotBlank() && info.whyRead.isNotBlank() && info.history.length <= 60000 && info.whyRead.length <= 60000)
        return info
    }

    /**
     * A missing, unparsable or invalid cache file falls through to the bundled entry; null means
     * neither source is usable.
     */
    fun saved(slug: String): BookInformation? = runCatching { decode(JSONObject(cache(slug).readText())) }.getOrNull()
        ?: bundled.optJSONObject(slug)?.let { runCatching { decode(it) }.getOrNull() }

    fun refresh(slug: String): BookInformation? {
        val target = cache(slug)
        val old = runCatching { JSONObject(target.readText()) }.getOrNull()
        val now = System.currentTimeMillis()
        // A cached copy younger than one day is used without fetching.
        if (old != null && now - old.optLong("fetchedAt") in 0 until 86_400_000L) {
            return decode(old)
        }
        return runCatching {
            val connection = (URL("${SiteSession.baseUrl}/worlds/$slug").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                // Redirects are not followed, so any 3xx response fails the 200 check.
                instanceFollowRedirects = false
            }
            val html = try {
                check(connection.responseCode == 200)
                connection.inputStream.use { stream ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // Caps the body at 3_000_000 bytes, the same bound parsePage puts on
                        // characters.
                        check(output.size() + read <= 3_000_000)
                        output.write(buffer, 0, read)
                    }
                    output.toString(Charsets.UTF_8.name())
                }
            } finally {
                connection.disconnect()
            }
            parsePage(html).also { info ->
                val data = JSONObject().put("schema", 1).put("history", info.history).put("whyRead", info.whyRead).put("fetchedAt", now)
                val parent = checkNotNull(target.parentFile)
                // mkdirs returns false when the directory already exists, hence the isDirectory
                // check.
                check(parent.mkdirs() || parent.isDirectory)
                // The target is replaced only on finishWrite, and failWrite drops the partial
                // data, so the previous copy survives a failed write.
                val file = AtomicFile(target)
                val stream = file.startWrite()
                try {
                    stream.write(data.toString().toByteArray(Charsets.UTF_8))
                    file.finishWrite(stream)
                } catch (error: Exception) {
                    file.failWrite(stream)
                    throw error
                }
            }
        }.getOrNull() ?: saved(slug)
    }

    companion object {
        fun parsePage(raw: String): BookInformation {
            require(raw.length <= 3_000_000)
            fun section(id: String): String {
                // Takes the first section whose aria-labelledby equals id, ending at the first
                // closing tag after it.
                val body = Regex("<section\\b[^>]*aria-labelledby=\"$id\"[^>]*>(.*?)</section>", RegexOption.DOT_MATCHES_ALL).find(raw)?.groupValues?.get(1) ?: error("Editorial section missing")
                // Skips paragraphs tagged book-section-label, converts the rest to trimmed plain
                // text and drops blanks. For example, three paragraphs, one of them a label and
                // one empty, yield one paragraph.
                return Regex("<p\\b([^>]*)>(.*?)</p>", RegexOption.DOT_MATCHES_ALL).findAll(body)
                    .filterNot { it.groupValues[1].contains("book-section-label") }
                    .map { Html.fromHtml(it.groupValues[2], Html.FROM_HTML_MODE_LEGACY).toString().trim() }
                    .filter { it.isNotBlank() }
                    .joinToString("\n\n")
            }
            val info = BookInformation(section("book-history-title"), section("book-value-title"))
            require(info.history.isNotBlank() && info.whyRead.isNotBlank() && info.history.length <= 60000 && info.whyRead.length <= 60000)
            return info
        }
    }
}
