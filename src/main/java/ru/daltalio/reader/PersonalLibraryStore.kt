/*
 * Stores per-book shelf state and the time each catalog slug was first seen, in one SQLite
 * database. Shelf state is the favorite, queued and read flags plus an update time. Toggles load a
 * row, falling back to ShelfEntry(slug), then write back the whole row with a fresh timestamp.
 * Merge ORs in flags from incoming entries inside a single transaction. Every public method is
 * synchronized on the store.
 */
package ru.daltalio.reader

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class PersonalLibraryStore(context: Context, databaseName: String = "personal-library.db") :
    SQLiteOpenHelper(context, databaseName, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE shelf(slug TEXT PRIMARY KEY, favorite INTEGER NOT NULL, queued INTEGER NOT NULL, manual_read INTEGER NOT NULL, updated INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE catalog_seen(slug TEXT PRIMARY KEY, first_seen INTEGER NOT NULL)")
    }
    /**
     * Any upgrade call throws instead of migrating.
     */
    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int): Nothing = error("Unsupported personal-library upgrade")

    /**
     * The projection is null, so the column indexes below rely on the CREATE TABLE column order.
     * Rows come newest update first, with ties ordered by slug.
     */
    @Synchronized fun entries() = readableDatabase.query("shelf", null, null, null, null, null, "updated DESC,slug").use {
        buildList{while(it.moveToNext())add(ShelfEntry(it.getString(0),it.getInt(1)!=0,it.getInt(2)!=0,it.getInt(3)!=0,it.getLong(4)))}
    }

    /**
     * Scans the whole table. An unknown slug returns ShelfEntry(slug) without writing anything.
     */
    @Synchronized fun entry(slug: String) = entries().firstOrNull { it.slug == slug } ?: ShelfEntry(slug)

    @Synchronized fun save(entry: ShelfEntry) {
        // A slug starts with a lowercase letter or digit, followed by up to 160 of those,
        // underscores or hyphens, so it is at most 161 characters.
        require(Regex("[a-z0-9][a-z0-9_-]{0,160}").matches(entry.slug))
        // CONFLICT_REPLACE turns this into an upsert that overwrites every column of an existing
        // slug row.
        writableDatabase.insertWithOnConflict("shelf", null, ContentValues().apply { put("slug",entry.slug); put("favorite",if(entry.favorite)1 else 0); put("queued",if(entry.queued)1 else 0); put("manual_read",if(entry.read)1 else 0); put("updated",entry.updated) }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Each call flips the flag and refreshes the timestamp, so two calls restore the flag.
     */
    @Synchronized fun toggleFavorite(slug: String) = entry(slug).let { save(it.copy(favorite=!it.favorite, updated=System.currentTimeMillis())) }

    @Synchronized fun toggleQueue(slug: String) = entry(slug).let { save(it.copy(queued=!it.queued, updated=System.currentTimeMillis())) }

    @Synchronized fun setRead(slug: String, read: Boolean) = save(entry(slug).copy(read=read, updated=System.currentTimeMillis()))

    /**
     * CONFLICT_IGNORE keeps whatever first_seen was recorded first, so later calls never change
     * it. The initial pass records 0 instead of now. One invalid slug throws, and endTransaction
     * then rolls back the whole batch.
     */
    @Synchronized fun observeCatalog(slugs: List<String>, initial: Boolean = false, now: Long = System.currentTimeMillis()) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            slugs.forEach { require(Regex("[a-z0-9][a-z0-9_-]{0,160}").matches(it)); db.insertWithOnConflict("catalog_seen", null, ContentValues().apply { put("slug", it); put("first_seen", if (initial) 0L else now) }, SQLiteDatabase.CONFLICT_IGNORE) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * An unknown slug returns 0, the same value an initial-pass slug has.
     */
    @Synchronized fun firstSeen(slug: String) = readableDatabase.rawQuery("SELECT first_seen FROM catalog_seen WHERE slug=?", arrayOf(slug)).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    @Synchronized fun seenDates(): Map<String, Long> = readableDatabase.rawQuery("SELECT slug,first_seen FROM catalog_seen", null).use {
        buildMap { while (it.moveToNext()) put(it.getString(0), it.getLong(1)) }
    }

    @Synchronized fun merge(entries: List<ShelfEntry>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Flags combine by OR, so a merge never clears one, and updated takes the larger
            // value. For example, current favorite with updated 5, merged with incoming queued
            // with updated 9, yields favorite and queued with updated 9.
            entries.forEach { incoming -> val current = entry(incoming.slug); save(current.copy(favorite=current.favorite||incoming.favorite, queued=current.queued||incoming.queued, read=current.read||incoming.read, updated=maxOf(current.updated,incoming.updated))) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
