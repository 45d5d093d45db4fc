/*
 * Writes and reads the version-1 daltalio-library JSON backup. export collects, for each book in
 * the repository, the latest original-mode position and its original-mode bookmarks, plus shelf
 * flags and reading statistics. restore checks the same format marker and merges the data back
 * into the stores. Rows for unknown books are dropped and timestamps are clamped to the range
 * 0..now. Statistics are written but never read back.
 */
package ru.daltalio.reader

import org.json.JSONArray
import org.json.JSONObject

object LibraryBackup {
    fun export(
        repo: BookRepository,
        reading: ReadingStore,
        personal: PersonalLibraryStore,
        stats: ReadingStats
    ): String {
        val positions = JSONArray()
        val bookmarks = JSONArray()
        // Only books currently in repo.allBooks contribute points, so points for other slugs are
        // not exported.
        repo.allBooks.forEach { book ->
            reading.latest(book.slug, "original")?.let { positions.put(point(it)) }
            reading.bookmarks(book.slug, "original").forEach { bookmarks.put(point(it)) }
        }
        val shelf = JSONArray(personal.entries().map { item ->
            JSONObject()
                .put("slug", item.slug)
                .put("favorite", item.favorite)
                .put("queued", item.queued)
                .put("read", item.read)
                .put("updated", item.updated)
        })
        val readingStatistics = JSONArray(stats.summary().books.map { item ->
            JSONObject()
                .put("slug", item.slug)
                .put("readerMillis", item.activeMillis)
                .put("originalCompleted", item.originalCompleted)
                .put("completedRuns", item.completedRuns)
                .put("endingsReached", item.endingsReached)
        })
        // toString(2) pretty-prints with two-space indentation; restore ignores createdAt.
        return JSONObject()
            .put("format", "daltalio-library")
            .put("version", 1)
            .put("createdAt", System.currentTimeMillis())
            .put("shelf", shelf)
            .put("originalPositions", positions)
            .put("originalBookmarks", bookmarks)
            .put("readingStatistics", readingStatistics)
            .toString(2)
    }

    fun restore(
        raw: String,
        repo: BookRepository,
        reading: ReadingStore,
        personal: PersonalLibraryStore
    ): String {
        // The byte length is checked before parsing, so an oversized file is rejected before a
        // JSON tree is built.
        require(raw.toByteArray().size <= 2_000_000) { "Файл резервной копии слишком большой" }
        val root = JSONObject(raw)
        require(root.optString("format") == "daltalio-library" && root.optInt("version") == 1) {
            "Это не резервная копия библиотеки МИРвКНИГЕ"
        }
        val now = System.currentTimeMillis()
        val books = repo.allBooks.mapTo(mutableSetOf()) { it.slug }
        val shelf = (root.optJSONArray("shelf") ?: JSONArray()).objects().also {
            require(it.size <= 10_000)
        }.map { item ->
            val slug = item.getString("slug").also { require(Regex("[a-z0-9][a-z0-9_-]{0,160}").matches(it)) }
            ShelfEntry(
                slug,
                item.getBoolean("favorite"),
                item.getBoolean("queued"),
                item.getBoolean("read"),
                item.optLong("updated").coerceIn(0L, now)
            )
        }.filter { it.slug in books }
        // Both lists are fully parsed before the first write, so a row that throws leaves every
        // store unchanged.
        val positions = restorePositions(root, repo, books, now, "originalPositions")
        val bookmarks = restorePositions(root, repo, books, now, "originalBookmarks")
        personal.merge(shelf)
        positions.forEach { position ->
            val current = reading.latest(position.slug, "original")
            // The backup position wins only if it is strictly newer. With nothing stored, -1 lets
            // any clamped time of 0 or more win, and on equal times the stored position is kept.
            if ((current?.updated ?: -1L) < position.updated) reading.save(position)
        }
        // Bookmarks are added without the time comparison used for positions.
        bookmarks.forEach(reading::addBookmark)
        return "Восстановлены списки и закладки. Места чтения объединены по времени сохранения; неподходящие редакции пропущены. Статистика в файле сохранена для просмотра и не прибавляется повторно."
    }

    private fun restorePositions(
        root: JSONObject,
        repo: BookRepository,
        books: Set<String>,
        now: Long,
        name: String
    ): List<ReadingPosition> {
        val array = root.optJSONArray(name) ?: JSONArray()
        val items = array.objects().also { require(it.size <= 10_000) }
        // Points that fail validation become null and are dropped, while missing fields throw.
        return items.mapNotNull { item ->
            val slug = item.getString("slug")
            val edition = item.getString("edition")
            val fragment = item.getString("fragment")
            val offset = item.getInt("offset")
            val manifest = repo.manifest(slug)
            val fragmentNumber = fragment.toIntOrNull()
            // The edition must equal the current manifest's edition, and fragment must be a
            // numeric index into manifest.fragments. The offset may equal the fragment length: a
            // fragment of length 120 accepts offsets 0 to 120.
            val valid = slug in books && manifest != null && edition == manifest.edition &&
                fragmentNumber != null && manifest.fragments.indices.contains(fragmentNumber) &&
                offset in 0..manifest.fragments[fragmentNumber].length
            if (!valid) null else ReadingPosition(
                slug, "original", edition, "original", fragment, offset,
                item.optLong("updated").coerceIn(0L, now)
            )
        }
    }

    /**
     * Mode and run are not written; restore assumes "original" for both.
     */
    private fun point(position: ReadingPosition): JSONObject = JSONObject()
        .put("slug", position.slug)
        .put("edition", position.edition)
        .put("fragment", position.fragment)
        .put("offset", position.offset)
        .put("updated", position.updated)
}
