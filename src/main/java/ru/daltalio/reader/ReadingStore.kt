/*
 * Stores reading progress for stories in SQLite. It keeps one current position per slug, mode and
 * run, an ordered log of choices for each interactive run, bookmarks, and a string key–value
 * settings table. That table also holds run names, run counters, endings and news read/saved
 * flags. Every public method is synchronized on the store. newRun, restartOriginal and choose each
 * wrap their several writes, made through save, nameRun, addBookmark and setting, in one
 * transaction, so the writes commit or roll back together. Reads build positions from column
 * indexes 0–6, so they depend on the column order declared here.
 */
package ru.daltalio.reader

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

class ReadingStore(context: Context, databaseName: String = "reading.db"): SQLiteOpenHelper(context, databaseName, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The key is slug, mode and run, so saving a run replaces its single row; edition is not
        // part of the key and is overwritten.
        db.execSQL("CREATE TABLE positions (slug TEXT, mode TEXT, edition TEXT, run TEXT, fragment TEXT, offset INTEGER, updated INTEGER, PRIMARY KEY(slug,mode,run))")
        db.execSQL("CREATE TABLE choices (run TEXT, sequence INTEGER, scene TEXT, action TEXT, target TEXT, PRIMARY KEY(run,sequence))")
        // Fragment and offset are part of the key, so each spot in a run has at most one bookmark.
        db.execSQL("CREATE TABLE bookmarks (slug TEXT, mode TEXT, edition TEXT, run TEXT, fragment TEXT, offset INTEGER, updated INTEGER, PRIMARY KEY(slug,mode,run,fragment,offset))")
        db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)")
    }
    /**
     * Any version change throws; the schema exists only in the version-1 form above.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = error("Unsupported database upgrade")

    /**
     * With no slug, returns the newest position across all stories and modes. With a slug, mode
     * defaults to "original". Equal update times go to the higher rowid.
     */
    @Synchronized fun latest(slug: String? = null, mode: String? = null): ReadingPosition? =
        readableDatabase.query("positions", null,
            if (slug == null) null else "slug=? AND mode=?",
            if (slug == null) null else arrayOf(slug, mode ?: "original"),
            null, null, "updated DESC, rowid DESC", "1").use { cursor ->
            if (cursor.moveToFirst()) ReadingPosition(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getLong(6)) else null
        }

    @Synchronized fun save(position: ReadingPosition) {
        val values = ContentValues().apply {
            put("slug", position.slug); put("mode", position.mode); put("edition", position.edition)
            put("run", position.run); put("fragment", position.fragment); put("offset", position.offset); put("updated", position.updated)
        }
        // insertWithOnConflict returns -1 on error, and check then throws IllegalStateException.
        check(writableDatabase.insertWithOnConflict("positions", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) { "Position save failed" }
    }

    /**
     * Creates an interactive position under a random UUID run at the start fragment, offset 0;
     * naming and saving commit together.
     */
    @Synchronized fun newRun(slug: String, edition: String, start: String): ReadingPosition {
        val database = writableDatabase
        database.beginTransaction()
        try {
            val position = ReadingPosition(slug, "interactive", edition, UUID.randomUUID().toString(), start, 0)
            nameRun(position); save(position); database.setTransactionSuccessful(); return position
        } finally { database.endTransaction() }
    }

    private fun nameRun(position: ReadingPosition) {
        // The counter is the larger of the stored count and the number of existing interactive
        // runs, plus one. For example, stored "2" with 3 saved runs gives 4 and the name
        // "Прохождение 4". The new run is not saved yet, so it is not counted.
        val count = (setting("run-count:${position.slug}", "0").toIntOrNull() ?: 0).coerceAtLeast(runs(position.slug).size) + 1
        setting("run-count:${position.slug}", count.toString(), save = true)
        setting("run-name:${position.run}", "Прохождение $count", save = true)
    }

    /**
     * Lists interactive runs newest first, each with its stored name or a default name, and its
     * ending scene, or null when none is recorded.
     */
    @Synchronized fun runs(slug: String) = readableDatabase.query("positions", null, "slug=? AND mode='interactive'", arrayOf(slug), null, null, "updated DESC, rowid DESC").use {
        buildList { while (it.moveToNext()) {
            val position = ReadingPosition(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getInt(5), it.getLong(6))
            add(SavedRun(position, setting("run-name:${position.run}", "Сохранённое прохождение"), setting("run-ending:${position.run}", "").ifEmpty { null }))
        } }
    }

    @Synchronized fun onlineRuns(slug: String) = readableDatabase.query("positions", null, "slug=? AND mode='online'", arrayOf(slug), null, null, "updated DESC, rowid DESC").use {
        buildList { while (it.moveToNext()) add(ReadingPosition(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getInt(5), it.getLong(6))) }
    }

    /**
     * Only interactive positions can record an ending; the scene is stored per run.
     */
    @Synchronized fun reachedEnding(position: ReadingPosition, scene: String) { require(position.mode == "interactive"); setting("run-ending:${position.run}", scene, save = true) }

    /**
     * Bookmarks the old spot unless it is already fragment "0" at offset 0. It then resets the
     * same run row to the start under the new edition.
     */
    @Synchronized fun restartOriginal(previous: ReadingPosition, edition: String): ReadingPosition {
        require(previous.mode == "original")
        val database = writableDatabase
        database.beginTransaction()
        try {
            if (previous.fragment != "0" || previous.offset > 0) addBookmark(previous)
            val position = previous.copy(edition = edition, fragment = "0", offset = 0, updated = System.currentTimeMillis())
            save(position); database.setTransactionSuccessful(); return position
        } finally { database.endTransaction() }
    }

    @Synchronized fun choose(previous: ReadingPosition, action: String, target: String): ReadingPosition {
        val database = writableDatabase
        database.beginTransaction()
        try {
            val current = latest(previous.slug, "interactive")
            // The action is rejected unless the newest interactive position for this slug has the
            // same run and fragment as previous.
            check(current?.run == previous.run && current?.fragment == previous.fragment) { "Stale story action" }
            // Takes the earliest recorded choice made at this scene in this run.
            val recorded = database.rawQuery("SELECT sequence,action,target FROM choices WHERE run=? AND scene=? ORDER BY sequence LIMIT 1", arrayOf(previous.run, previous.fragment)).use {
                if (it.moveToFirst()) Triple(it.getInt(0), it.getString(1), it.getString(2)) else null
            }
            // A different choice at an already recorded scene forks into a new run sharing the earlier choices
            val run = if (recorded != null && (recorded.second != action || recorded.third != target)) {
                val next = UUID.randomUUID().toString()
                nameRun(previous.copy(run = next))
                // Copies only choices with a lower sequence. For example, if the diverging choice
                // was sequence 3, rows 0–2 are copied and the new choice becomes 3.
                database.execSQL("INSERT INTO choices SELECT ?,sequence,scene,action,target FROM choices WHERE run=? AND sequence<?", arrayOf(next, previous.run, recorded.first))
                next
            } else previous.run
            // Repeating the same choice at a recorded scene adds no row; only new scenes or forks
            // insert.
            if (recorded == null || run != previous.run) {
                // The sequence is the current row count, so sequences stay 0..n-1 in each run.
                val sequence = database.rawQuery("SELECT COUNT(*) FROM choices WHERE run=?", arrayOf(run)).use { it.moveToFirst(); it.getInt(0) }
                val values = ContentValues().apply { put("run", run); put("sequence", sequence); put("scene", previous.fragment); put("action", action); put("target", target) }
                check(database.insertOrThrow("choices", null, values) != -1L)
            }
            // The position moves to the target at offset 0. When forked, the old run's row stays
            // under its own key.
            val position = previous.copy(run = run, fragment = target, offset = 0, updated = System.currentTimeMillis())
            save(position); database.setTransactionSuccessful(); return position
        } finally { database.endTransaction() }
    }

    @Synchronized fun addBookmark(position: ReadingPosition) {
        // The time is when the bookmark was taken, not position.updated. Re-bookmarking the same spot
        // only refreshes that time.
        val values = ContentValues().apply { put("slug", position.slug); put("mode", position.mode); put("edition", position.edition); put("run", position.run); put("fragment", position.fragment); put("offset", position.offset); put("updated", System.currentTimeMillis()) }
        // Fails with an IllegalStateException when the insert returns -1.
        check(writableDatabase.insertWithOnConflict("bookmarks", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) { "Bookmark save failed" }
    }

    /**
     * Newest bookmark first, ordered by when it was taken.
     */
    @Synchronized fun bookmarks(slug: String, mode: String) = readableDatabase.query("bookmarks", null, "slug=? AND mode=?", arrayOf(slug, mode), null, null, "updated DESC").use {
        buildList { while (it.moveToNext()) add(ReadingPosition(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getInt(5), it.getLong(6))) }
    }

    /**
     * Returns fallback when the name has no row.
     */
    @Synchronized fun setting(name: String, fallback: String): String = readableDatabase.rawQuery("SELECT value FROM settings WHERE name=?", arrayOf(name)).use { if (it.moveToFirst()) it.getString(0) else fallback }

    @Synchronized fun setting(name: String, value: String, save: Boolean) {
        // The flag must be true; it only separates this write from the read overload with the same
        // leading parameters.
        require(save)
        writableDatabase.insertWithOnConflict("settings", null, ContentValues().apply { put("name", name); put("value", value) }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The stored state of a news article; markRead records it as read first. */
    @Synchronized fun newsSnapshot(markRead: Boolean, view: NewsArticleView): NewsSnapshot {
        // The read flag is written before the lookup below, so the snapshot already shows it as
        // read.
        if (markRead) setting("news-read:${view.id}", "yes", save = true)
        // Only the value "yes" counts as true; a missing row reads as "no".
        return NewsSnapshot(view.coverPath, view.excerpt, setting("news-read:${view.id}", "no") == "yes", setting("news-saved:${view.id}", "no") == "yes")
    }

    /**
     * Writes both flags on every call, overwriting their earlier values.
     */
    @Synchronized fun setNewsState(id: String, read: Boolean, saved: Boolean) {
        setting("news-read:$id", if (read) "yes" else "no", save = true)
        setting("news-saved:$id", if (saved) "yes" else "no", save = true)
    }
}
