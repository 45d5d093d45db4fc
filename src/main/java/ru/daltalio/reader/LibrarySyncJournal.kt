/*
 * Keeps a per-account SQLite journal of cloud records, sync conflicts and name/value metadata.
 * Records are keyed by collection and id and hold a JSON payload, a version, a deleted flag and a
 * dirty flag for local changes. capture compares a full local snapshot with the stored rows and
 * writes new, changed or vanished records as dirty. Conflicts store JSON copies of the local and
 * remote record and are listed until resolved marks them. Writes replace whole rows, so each
 * caller must pass the dirty flag it wants kept.
 */
package ru.daltalio.reader

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONException
import org.json.JSONObject

internal class LibrarySyncJournal(context: Context, accountKey: String) : SQLiteOpenHelper(
    context,
    "sync-${cloudId(accountKey)}.db",
    null,
    1,
) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE records(collection TEXT,id TEXT,payload TEXT,version INTEGER NOT NULL,deleted INTEGER NOT NULL,dirty INTEGER NOT NULL,PRIMARY KEY(collection,id))")
        db.execSQL("CREATE TABLE conflicts(id TEXT PRIMARY KEY,collection TEXT,record_id TEXT,local TEXT,remote TEXT,resolved INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE metadata(name TEXT PRIMARY KEY,value TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = error("Unsupported sync journal upgrade")

    fun value(name: String) = readableDatabase.rawQuery("SELECT value FROM metadata WHERE name=?", arrayOf(name)).use {
        if (it.moveToFirst()) it.getString(0) else null
    }

    /**
     * A null value deletes the row; otherwise the name primary key makes CONFLICT_REPLACE an
     * upsert.
     */
    fun value(name: String, value: String?) {
        if (value == null) writableDatabase.delete("metadata", "name=?", arrayOf(name)) else writableDatabase.insertWithOnConflict(
            "metadata",
            null,
            ContentValues().apply {
                put("name", name)
                put("value", value)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Returns the record paired with its dirty flag, or null when no row exists; a SQL NULL
     * payload becomes a null JSONObject.
     */
    fun record(collection: String, id: String) = readableDatabase.rawQuery(
        "SELECT payload,version,deleted,dirty FROM records WHERE collection=? AND id=?",
        arrayOf(collection, id),
    ).use {
        if (!it.moveToFirst()) null else Pair(
            CloudRecord(
                collection,
                id,
                if (it.isNull(0)) null else JSONObject(it.getString(0)),
                it.getLong(1),
                it.getInt(2) != 0,
            ),
            it.getInt(3) != 0,
        )
    }

    /**
     * CONFLICT_REPLACE overwrites the whole (collection,id) row, so a clean write clears an
     * earlier dirty flag.
     */
    fun write(record: CloudRecord, dirty: Boolean) {
        writableDatabase.insertWithOnConflict(
            "records",
            null,
            ContentValues().apply {
                put("collection", record.collection)
                put("id", record.id)
                put("payload", record.payload?.toString())
                put("version", record.version)
                put("deleted", if (record.deleted) 1 else 0)
                put("dirty", if (dirty) 1 else 0)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    fun records(dirtyOnly: Boolean = false): List<CloudRecord> = readableDatabase.rawQuery(
        "SELECT collection,id,payload,version,deleted FROM records" + if (dirtyOnly) " WHERE dirty=1" else "",
        null,
    ).use {
        // The sequence yields the same cursor each step and is lazy, so toList must run inside
        // use, before the cursor is closed.
        generateSequence { if (it.moveToNext()) it else null }.map { c ->
            CloudRecord(c.getString(0), c.getString(1), if (c.isNull(2)) null else JSONObject(c.getString(2)), c.getLong(3), c.getInt(4) != 0)
        }.toList()
    }

    @Throws(JSONException::class)
    fun conflict(local: CloudRecord, remote: CloudRecord) {
        writableDatabase.insertWithOnConflict(
            "conflicts",
            null,
            ContentValues().apply {
                // If this id already exists, CONFLICT_IGNORE keeps the earlier row, including its
                // resolved flag.
                put("id", cloudId("${local.collection}/${local.id}/${remote.version}"))
                put("collection", local.collection)
                put("record_id", local.id)
                put("local", local.json().toString())
                put("remote", remote.json().toString())
                put("resolved", 0)
            },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
    }

    /**
     * Only unresolved conflicts are returned, oldest insert first by rowid.
     */
    fun conflicts(): List<LibraryConflict> = readableDatabase.rawQuery("SELECT id,collection,local,remote FROM conflicts WHERE resolved=0 ORDER BY rowid", null).use {
        generateSequence { if (it.moveToNext()) it else null }.map { c ->
            LibraryConflict(c.getString(0), c.getString(1), CloudRecord.parse(JSONObject(c.getString(2))), CloudRecord.parse(JSONObject(c.getString(3))))
        }.toList()
    }

    /**
     * The row is kept and only flagged, so it drops out of conflicts().
     */
    fun resolved(id: String) = writableDatabase.execSQL("UPDATE conflicts SET resolved=1 WHERE id=?", arrayOf(id))

    /**
     * All writes share one transaction, so an exception from validate or JSON handling rolls back
     * the whole capture; reads go through the same open database and see earlier writes.
     */
    fun capture(snapshot: List<CloudRecord>) {
        val snapshotKeys = snapshot.associateBy { it.collection to it.id }
        val database = writableDatabase
        database.beginTransaction()
        try {
            snapshot.forEach {
                it.validate()
                val existing = record(it.collection, it.id)?.first
                // Example: a stored row at version 5 with an equal canonical payload is left
                // untouched, while a missing row is written at version 0 and marked dirty.
                if (existing == null || existing.deleted || canonicalJson(existing.payload) != canonicalJson(it.payload)) {
                    // The snapshot's own version is ignored and the stored version is kept, so
                    // only the payload and deleted flag come from the snapshot.
                    write(it.copy(version = existing?.version ?: 0), true)
                }
            }
            // Records of synced collections missing from the snapshot become dirty deletions
            records().filter { !it.deleted && it.collection in setOf("notes", "bookmarks", "shelf") && (it.collection to it.id) !in snapshotKeys }
                .forEach { write(it.copy(payload = null, deleted = true), true) }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }
}
