/*
 * Stores saved quotes with notes, note drafts, bookmark labels and a per-run trail of visited
 * fragments in one SQLite database. Quotes are keyed by book position plus character range, so
 * saving the same range again updates the existing row instead of adding a duplicate. The trail
 * records fragments in first-visit order, and previousFragment and nextFragment walk that order.
 * Drafts for an entry are stored under the key entry:<id>, which deleteEntry removes along with
 * the entry.
 */
package ru.daltalio.reader

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlin.io.use
import java.util.Locale

class NotebookStore(
    context: Context,
    databaseName: String = "notebook.db",
) : SQLiteOpenHelper(context, databaseName, null, 2) {
    override fun onCreate(db: SQLiteDatabase) { with(db) {
        // The UNIQUE constraint makes one row per quoted range at a position, which is the same
        // key the lookup in saveQuote uses.
        execSQL("CREATE TABLE entries(id INTEGER PRIMARY KEY AUTOINCREMENT,slug TEXT NOT NULL,title TEXT NOT NULL,author TEXT NOT NULL,mode TEXT NOT NULL,edition TEXT NOT NULL,run TEXT NOT NULL,fragment TEXT NOT NULL,start INTEGER NOT NULL,end INTEGER NOT NULL,quote TEXT NOT NULL,note TEXT NOT NULL,updated INTEGER NOT NULL,UNIQUE(slug,mode,edition,run,fragment,start,end))")
        // The full point, including offset, is the key, so naming the same point again replaces
        // its label.
        execSQL("CREATE TABLE bookmark_labels(slug TEXT,mode TEXT,edition TEXT,run TEXT,fragment TEXT,offset INTEGER,label TEXT NOT NULL,PRIMARY KEY(slug,mode,edition,run,fragment,offset))")
        // The autoincrement sequence fixes the order of first visits, and the UNIQUE constraint
        // keeps each fragment of a run to one row.
        execSQL("CREATE TABLE trail(sequence INTEGER PRIMARY KEY AUTOINCREMENT,slug TEXT,mode TEXT,edition TEXT,run TEXT,fragment TEXT,UNIQUE(slug,mode,edition,run,fragment))")
        // Fresh installs at version 2 get the drafts table here, and upgrades get it in onUpgrade.
        createDrafts(this)
    } }

    /**
     * IF NOT EXISTS lets both onCreate and onUpgrade call this without failing.
     */
    private fun createDrafts(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE IF NOT EXISTS drafts(draft_key TEXT PRIMARY KEY,note TEXT NOT NULL)"
    )
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only moves from version 1 or 2 to version 2 are accepted; for example, a move to version
        // 3 throws.
        if (oldVersion !in 1..2 || newVersion != 2) error("Unsupported notebook database upgrade")
        if (oldVersion < 2) createDrafts(db)
    }

    /**
     * Returns the fallback when no draft exists for the key.
     */
    fun draft(key: String, fallback: String = "") = readableDatabase.query(
        "drafts", arrayOf("note"), "draft_key=?", arrayOf(key), null, null, null).use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else fallback
    }

    fun saveDraft(key: String, note: String) {
        // The key must be non-blank and at most 240 characters, and the note at most 20,000;
        // otherwise this throws IllegalArgumentException.
        require(key.isNotBlank() && key.length <= 240 && note.length <= 20_000)
        writableDatabase.insertWithOnConflict("drafts", null,
            android.content.ContentValues().apply {
                put("draft_key", key)
                put("note", note)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            .also { check(it != -1L) }
    }
    fun deleteDraft(key: String) = writableDatabase.delete("drafts", "draft_key=?", arrayOf(key))

    /**
     * Synchronized so that the lookup and the insert or update that follows it are not interleaved
     * with another call on this instance.
     */
    @Synchronized
    fun saveQuote(book: Book, position: ReadingPosition, start: Int, end: Int, quote: String, note: String = ""): Long {
        // The range must match the quote exactly: start 100 with a 12-character quote requires end
        // 112.
        require(quote.isNotBlank() && start >= 0 && end == start + quote.length); require(note.length <= 20_000)
        // The stored position is anchored at the quote start, whatever offset the caller passed.
        val normalized = position.copy(offset = start)
        val existing = writableDatabase.query(
            "entries", arrayOf("id", "note"),
            "slug=? AND mode=? AND edition=? AND run=? AND fragment=? AND start=? AND end=?",
            arrayOf(normalized.slug, normalized.mode, normalized.edition, normalized.run, normalized.fragment, "$start", "$end"), null, null, null)
            .use { if (it.moveToFirst()) it.getLong(0) to it.getString(1) else null }
        val values = ContentValues().apply {
            put("slug", normalized.slug)
            put("title", book.title); put("author", book.author); put("mode", normalized.mode)
            put("edition", normalized.edition); put("run", normalized.run); put("fragment", normalized.fragment)
            // A blank note keeps any note already stored for this range, so re-saving a quote does
            // not erase its note.
            put("start", start); put("end", end); put("quote", quote); put("note", note.ifBlank { existing?.second ?: note })
            put("updated", System.currentTimeMillis())
        }
        // An existing row is updated and keeps its id. Otherwise insertOrThrow returns the new id,
        // or throws on failure.
        return if (existing != null) existing.first.also {
            writableDatabase.update("entries", values, "id=?", arrayOf(it.toString())) }
        else writableDatabase.insertOrThrow("entries", null, values)
    }

    /**
     * A null slug lists entries from every book, newest update first.
     */
    fun entries(query: String = "", slug: String? = null): List<NotebookEntry> {
        val entries = readableDatabase.query(
            "entries", null, slug?.let { "slug=?" }, slug?.let { arrayOf(it) }, null, null,
            "updated DESC,id DESC",
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(entry(cursor)) } }
        // An empty or whitespace-only query gives no tokens, so all() is true and every entry
        // passes. "Ёлка  Пушкин" becomes ["елка", "пушкин"].
        val tokens = query.trim().lowercase(Locale("ru")).replace('ё', 'е').split(Regex("\\s+")).filter(String::isNotBlank)
        return entries.filter { item ->
            val text = "${item.title} ${item.author} ${item.quote} ${item.note}".lowercase(Locale("ru"))
                .replace('ё', 'е')
            // Every token must appear as a substring somewhere in the combined title, author,
            // quote and note text.
            tokens.all(text::contains)
        }
    }

    fun get(id: Long): NotebookEntry? = readableDatabase.query(
        "entries", null, "id=?", arrayOf(id.toString()), null, null, null,
    ).use { cursor -> if (cursor.moveToFirst()) entry(cursor) else null }

    fun editNote(id: Long, note: String) {
        require(note.length <= 20_000)
        val changed = writableDatabase.update("entries", ContentValues().apply {
            put("note", note); put("updated", System.currentTimeMillis())
        }, "id=?", arrayOf(id.toString()))
        // Zero updated rows means the entry no longer exists, so this throws with the message
        // "Запись уже удалена".
        check(changed == 1) { "Запись уже удалена" }
    }

    fun deleteEntry(id: Long): Int = writableDatabase.let {
        // The draft goes first, then the entry. The result is the number of entry rows removed, 0
        // or 1 because the delete is by primary key.
        deleteDraft("entry:$id"); it.delete("entries", "id=?", arrayOf(id.toString()))
    }

    fun bookmarkLabel(position: ReadingPosition): String? = readableDatabase.query(
        "bookmark_labels", arrayOf("label"), "slug=? AND mode=? AND edition=? AND run=? AND fragment=? AND offset=?",
        position.pointArgs(), null, null, null,
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    fun nameBookmark(position: ReadingPosition, source: String) {
        // The offset is clamped so that substring cannot throw. An offset of 500 in a
        // 300-character source becomes 300, which leaves an empty excerpt and the default label.
        val safe = position.offset.coerceIn(0, source.length)
        // Whitespace runs collapse to single spaces, and the label is cut to at most 90
        // characters.
        val excerpt = source.substring(safe).replace(Regex("\\s+"), " ").trim().take(90)
            .ifBlank { "Место в тексте" }
        writableDatabase.insertWithOnConflict("bookmark_labels", null, ContentValues().apply {
            put("slug", position.slug)
            put("mode", position.mode)
            put("edition", position.edition)
            put("run", position.run)
            put("fragment", position.fragment)
            put("offset", position.offset)
            put("label", excerpt)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun visit(position: ReadingPosition) {
        // Ignoring conflicts keeps the original sequence number of a fragment that was already
        // visited.
        writableDatabase.insertWithOnConflict(
            "trail", null, ContentValues().apply {
                put("slug", position.slug)
                put("mode", position.mode)
                put("edition", position.edition)
                put("run", position.run)
                put("fragment", position.fragment)
            }, SQLiteDatabase.CONFLICT_IGNORE,
        )
    }

    @Synchronized fun copyTrailPrefix(from: ReadingPosition, targetRun: String) {
        require(targetRun.isNotBlank() && targetRun != from.run)
        val fragments = fragments(from)
        // The index of the current fragment in the trail. When the fragment is missing, nothing is
        // copied.
        val count = fragments.indexOf(from.fragment)
        // The transaction makes all copied visits commit together. endTransaction in finally rolls
        // back if an exception occurs before setTransactionSuccessful.
        if (count < 0) return; val database = writableDatabase; database.beginTransaction()
        // The prefix includes the current fragment: with trail [a, b, c] and from at b, a and then
        // b are added to targetRun in that order. Fragments already in that run are left as they
        // are.
        try { fragments.take(count + 1).forEach { visit(from.copy(run = targetRun, fragment = it)) }
            database.setTransactionSuccessful() } finally { database.endTransaction() }
    }

    fun previousFragment(position: ReadingPosition): String? {
        val fragments = fragments(position); val current = fragments.indexOf(position.fragment)
        // Returns null at the first fragment or when the fragment is not in the trail.
        return (current - 1).takeIf { current > 0 }?.let { fragments[it] }
    }

    fun nextFragment(position: ReadingPosition): String? {
        val fragments = fragments(position); val current = fragments.indexOf(position.fragment)
        // With trail [a, b, c], b gives c, while c or a fragment missing from the trail gives
        // null.
        return (current + 1).takeIf { current in 0..<fragments.lastIndex }?.let { fragments[it] }
    }

    /**
     * Lists the fragments of one run in the order they were first visited.
     */
    private fun fragments(position: ReadingPosition) = readableDatabase.query(
        "trail", arrayOf("fragment"), "slug=? AND mode=? AND edition=? AND run=?",
        arrayOf(position.slug, position.mode, position.edition, position.run),
        null, null, "sequence ASC",
    ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
    /**
     * The argument order must match the bookmark_labels selection: slug, mode, edition, run,
     * fragment, offset.
     */
    private fun ReadingPosition.pointArgs() =
        arrayOf(slug, mode, edition, run, fragment, offset.toString())

    private fun Cursor.text(column: String) = getString(getColumnIndexOrThrow(column))
    private fun Cursor.number(column: String) = getInt(getColumnIndexOrThrow(column))
    /**
     * Columns are read by name, so the table's column order does not matter. A missing column
     * makes getColumnIndexOrThrow throw.
     */
    private fun entry(c: Cursor) = NotebookEntry(
        c.getLong(c.getColumnIndexOrThrow("id")), c.text("title"), c.text("author"),
        ReadingPosition(
            c.text("slug"), c.text("mode"), c.text("edition"), c.text("run"),
            c.text("fragment"), c.number("start"), c.getLong(c.getColumnIndexOrThrow("updated")),
        ),
        c.number("end"), c.text("quote"), c.text("note"), c.getLong(c.getColumnIndexOrThrow("updated")),
    )
}
