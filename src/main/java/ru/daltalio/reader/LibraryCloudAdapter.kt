/*
 * Converts the account's local reading library (positions, bookmarks, notes, shelf entries and
 * reading statistics, kept in the SQLite helpers of AccountLibrary) into CloudRecord JSON
 * payloads, and writes incoming records back. Each record id is derived from the collection name
 * plus the row's key fields, and every parser recomputes it, so a payload can never be stored
 * under another row's id. Reads go through snapshotCollection, which holds the helper's monitor
 * and reads inside a transaction. Writes go through apply or applyIfUnchanged, which validate
 * first with the same readers that snapshot uses on outgoing data. applyIfUnchanged is a
 * compare-and-set: it rereads the current record and applies only when it still equals the
 * expected one.
 */
package ru.daltalio.reader

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * deviceId identifies this device in statistics records: it goes into their payload and into their
 * id.
 */
class LibraryCloudAdapter(
    private val context: Context,
    private val library: AccountLibrary,
    private val repo: BookRepository,
    private val deviceId: String,
) {
    init {
        // deviceId must pass the same SAFE_ID check that readStatistics applies to incoming
        // payloads; otherwise this device's own statistics records would fail validateRecord
        // during snapshot.
        require(deviceId.matches(SAFE_ID))
    }

    /**
     * One step of an interactive run's choice history. readChoices only accepts entries whose
     * sequence equals their position in the array.
     */
    private data class Choice(val sequence: Int, val scene: String, val action: String, val target: String)
    /**
     * A parsed note payload. point.offset is the start of the quote, and end is start plus the
     * quote's length.
     */
    private data class Note(
        val point: ReadingPosition,
        val end: Int,
        val quote: String,
        val note: String,
        val title: String,
        val author: String,
    )

    /**
     * The parts are serialised as a JSON array with the collection name first, so the same key
     * values in two collections give different input strings. For example, identity("shelf",
     * "abc") hashes the text ["shelf","abc"].
     */
    private fun identity(collection: String, vararg parts: Any?): String =
        cloudId(JSONArray(listOf(collection) + parts).toString())

    /**
     * The position key leaves out edition, fragment and offset, so there is one position record
     * per slug/mode/run and moving through the book keeps the same id. Bookmarks add fragment and
     * offset. Notes also add edition and end.
     */
    private fun positionId(p: ReadingPosition) = identity("positions", p.slug, p.mode, p.run)
    private fun bookmarkId(p: ReadingPosition) = identity("bookmarks", p.slug, p.mode, p.run, p.fragment, p.offset)
    private fun noteId(p: ReadingPosition, end: Int) = identity("notes", p.slug, p.mode, p.edition, p.run, p.fragment, p.offset, end)

    /**
     * The source device is part of the key, so each device's counters for the same run are
     * separate records.
     */
    private fun statisticsId(device: String, e: ReadingStatEntry) =
        identity("statistics", device, e.slug, e.mode, e.edition, e.run)

    /**
     * Writes exactly the keys that readPoint later requires. Note records override "updated"
     * afterwards.
     */
    private fun pointJson(p: ReadingPosition) = JSONObject()
        .put("slug", p.slug)
        .put("mode", p.mode)
        .put("edition", p.edition)
        .put("run", p.run)
        .put("fragment", p.fragment)
        .put("offset", p.offset)
        .put("updated", p.updated)

    private fun points(table: String): List<ReadingPosition> {
        /**
         * Only these two tables are accepted, because the name is passed straight into the query.
         * Both tables are read by column index below.
         */
        require(table == "positions" || table == "bookmarks")
        /**
         * The projection is null, so the indices 0 to 6 rely on the table's column order matching
         * the ReadingPosition constructor: slug, mode, edition, run, fragment, offset, updated.
         * The sort order gives a stable record order between snapshots.
         */
        return library.reading.readableDatabase.query(
            table, null, null, null, null, null, "updated,slug,mode,run"
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        ReadingPosition(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getInt(5),
                            cursor.getLong(6),
                        )
                    )
                }
            }
        }
    }

    /**
     * Column 0 is skipped, and columns 1 to 4 are read as sequence, scene, action and target.
     * Ordering by sequence makes each array index equal its sequence, which readChoices requires
     * on the receiving side.
     */
    private fun choices(run: String): JSONArray =
        library.reading.readableDatabase.query(
            "choices", null, "run=?", arrayOf(run), null, null, "sequence"
        ).use { cursor ->
            JSONArray().apply {
                while (cursor.moveToNext()) put(
                    JSONObject()
                        .put("sequence", cursor.getInt(1))
                        .put("scene", cursor.getString(2))
                        .put("action", cursor.getString(3))
                        .put("target", cursor.getString(4))
                )
            }
        }

    /**
     * Each collection is read under its own lock and transaction, so the five collections are not
     * captured at one single instant. Any record that validateRecord would reject makes the whole
     * snapshot throw instead of being skipped. An example is an online position whose episode
     * cannot be found.
     */
    fun snapshot(): List<CloudRecord> {
        val records = COLLECTIONS.flatMap { snapshotCollection(it).asIterable() }
        require(records.size <= 10_000) { "Слишком много записей для одной синхронизации" }
        // Ids only need to be unique within a collection, so duplicates are counted over
        // (collection, id) pairs.
        require(records.map { it.collection to it.id }.distinct().size == records.size) {
            "Повторяющиеся идентификаторы библиотеки"
        }
        records.forEach(::validateRecord)
        return records
    }

    /**
     * source is the device that produced the counter. It may be this device or a remote one read
     * from remote_statistics. The nullable fields are written as JSONObject.NULL so the keys are
     * always present, which readStatistics needs because it calls isNull on them.
     */
    private fun statisticsJson(source: String, e: ReadingStatEntry): JSONObject = JSONObject()
        .put("deviceId", source)
        .put("slug", e.slug)
        .put("mode", e.mode)
        .put("edition", e.edition)
        .put("run", e.run)
        .put("activeMillis", e.activeMillis)
        .put("startedAt", e.startedAt)
        .put("lastReadAt", e.lastReadAt)
        .put("completedAt", e.completedAt ?: JSONObject.NULL)
        .put("endingId", e.endingId ?: JSONObject.NULL)

    /**
     * The lock is the helper object itself, the same one apply and applyIfUnchanged lock. A read
     * therefore never interleaves with a write to the same store from another thread. Both locks
     * are re-entrant, so current can call this while applyIfUnchanged holds the lock.
     */
    private fun snapshotCollection(collection: String): List<CloudRecord> =
        synchronized(storeFor(collection)) {
            val database = storeFor(collection).writableDatabase
            // Reuses an already open transaction instead of nesting a new one.
            val nested = database.inTransaction()
            if (!nested) database.beginTransactionNonExclusive()
            try {
                readCollection(collection).also {
                    if (!nested) database.setTransactionSuccessful()
                }
            } finally {
                // The transaction is ended only when this call began it. When current runs inside
                // applyIfUnchanged, that outer transaction stays open until the compare-and-set
                // decides.
                if (!nested) database.endTransaction()
            }
        }

    private fun readCollection(collection: String): List<CloudRecord> = buildList {
        when (collection) {
            "positions" -> points("positions").forEach { p ->
                add(
                    CloudRecord(
                        "positions", positionId(p), pointJson(p).apply {
                            // Online positions carry an episode, plus a scene and text hash when
                            // they are known. onlineMetadata throws when no valid episode exists,
                            // which aborts the snapshot.
                            if (p.mode == "online") {
                                val metadata = onlineMetadata(p)
                                put("episode", metadata.episode)
                                if (metadata.scene.isNotEmpty()) put("scene", metadata.scene)
                                if (metadata.textHash.isNotEmpty()) {
                                    put("textHash", metadata.textHash)
                                }
                            }
                            // Interactive positions always carry their full choice list, the run
                            // name and the ending. The setting calls pass "" as their second
                            // argument, while readRunMetadata on the receiving side treats those
                            // two keys as optional.
                            if (p.mode == "interactive") {
                                put("choices", choices(p.run))
                                put(
                                    "runName",
                                    library.reading.setting("run-name:${p.run}", "")
                                )
                                put(
                                    "ending",
                                    library.reading.setting("run-ending:${p.run}", "")
                                )
                            }
                        }
                    )
                )
            }
            "bookmarks" -> points("bookmarks").forEach { p ->
                add(CloudRecord("bookmarks", bookmarkId(p), pointJson(p)))
            }
            "notes" -> library.notebook.entries().forEach { n ->
                add(
                    CloudRecord(
                        "notes", noteId(n.position, n.end), pointJson(n.position)
                            .put("start", n.position.offset)
                            .put("end", n.end)
                            .put("quote", n.quote)
                            .put("note", n.note)
                            .put("title", n.title)
                            .put("author", n.author)
                            .put("updated", n.updated)
                    )
                )
            }
            "shelf" -> library.personal.entries().forEach { s ->
                add(
                    CloudRecord(
                        "shelf", identity("shelf", s.slug), JSONObject()
                            .put("slug", s.slug)
                            .put("favorite", s.favorite)
                            .put("queued", s.queued)
                            .put("read", s.read)
                            .put("updated", s.updated)
                    )
                )
            }
            "statistics" -> library.stats.entries().forEach { e ->
                add(CloudRecord("statistics", statisticsId(deviceId, e), statisticsJson(deviceId, e)))
            }
            else -> error("Неизвестная коллекция библиотеки")
        }
    }

    /**
     * Positions and bookmarks share one helper, so they also share one lock and one database
     * transaction.
     */
    private fun storeFor(collection: String): SQLiteOpenHelper = when (collection) {
        "positions", "bookmarks" -> library.reading
        "notes" -> library.notebook
        "shelf" -> library.personal
        "statistics" -> library.stats
        else -> error("Неизвестная коллекция библиотеки")
    }

    /**
     * Finds a record by rebuilding the whole collection and scanning it, so the cost grows with
     * the collection size. For statistics it also looks in remote_statistics, where column 1 is
     * the source device and columns 2 to 10 hold the entry fields. It returns null when neither
     * source has the id.
     */
    fun current(collection: String, id: String): CloudRecord? {
        require(collection in COLLECTIONS && id.matches(HASH))
        snapshotCollection(collection).firstOrNull { it.id == id }?.let { return it }
        if (collection != "statistics") return null
        return library.stats.readableDatabase.query(
            "remote_statistics", null, "record_id=?", arrayOf(id), null, null, null
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val entry = ReadingStatEntry(
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getLong(6),
                cursor.getLong(7),
                cursor.getLong(8),
                if (cursor.isNull(9)) null else cursor.getLong(9),
                if (cursor.isNull(10)) null else cursor.getString(10),
            )
            CloudRecord("statistics", id, statisticsJson(cursor.getString(1), entry))
        }
    }

    /**
     * expected == null means the record must currently be absent. For example, if expected is null
     * but a local row exists, then actual.deleted is false against null, and the method returns
     * false without writing.
     */
    fun applyIfUnchanged(record: CloudRecord, expected: CloudRecord?): Boolean =
        synchronized(storeFor(record.collection)) {
            // The account check and validation run before any transaction opens, so a rejected
            // record leaves the database untouched.
            check(library.cloudEligible) { "Облачные данные можно применять только к подтверждённому аккаунту" }
            validateRecord(record)
            if (expected != null) {
                require(expected.collection == record.collection && expected.id == record.id)
            }
            val database = storeFor(record.collection).writableDatabase
            // The current read and the write happen in one transaction under the store's lock, so
            // no other write through this adapter can slip in between the comparison and apply.
            database.beginTransaction()
            try {
                val actual = current(record.collection, record.id)
                // Payloads are compared through canonicalJson rather than as objects, so two
                // payloads with the same content but different key order compare equal. Returning
                // here skips setTransactionSuccessful, so endTransaction rolls back.
                if (
                    actual?.deleted != expected?.deleted ||
                    canonicalJson(actual?.payload) != canonicalJson(expected?.payload)
                ) return false
                // The transaction that applyPosition opens becomes nested in this one, so its
                // writes commit only when this outer transaction ends successfully.
                apply(record)
                database.setTransactionSuccessful()
                return true
            } finally {
                database.endTransaction()
            }
        }

    /**
     * Unconditional write: the incoming record replaces or merges into local data without
     * comparing it to the current state.
     */
    fun apply(record: CloudRecord) {
        synchronized(storeFor(record.collection)) {
            check(library.cloudEligible) { "Облачные данные можно применять только к подтверждённому аккаунту" }
            validateRecord(record)
            if (record.deleted) return delete(record)
            // The !! cannot fail here: validateRecord has just required a non-null payload for
            // every non-deleted record.
            val p = record.payload!!
            when (record.collection) {
                "positions" -> applyPosition(record.id, p)
                "bookmarks" -> applyBookmark(record.id, p)
                "notes" -> applyNote(record.id, p)
                "shelf" -> library.personal.save(readShelf(record.id, p))
                "statistics" -> {
                    val (source, entry) = readStatistics(record.id, p)
                    // Counters from this device are merged into the local table. Counters from any
                    // other device are passed with their record id and source, keeping them apart
                    // from the local counters.
                    if (source == deviceId) library.stats.mergeCounter(entry)
                    else library.stats.mergeCounter(entry, record.id, source)
                }
            }
        }
    }

    /**
     * Applied both to outgoing snapshot records and to incoming records, with the same readers
     * that apply uses. A deleted record must have no payload. Any other record must have a payload
     * whose compact JSON text is at most 60 KiB in UTF-8, and whose parsed key fields hash back to
     * record.id.
     */
    fun validateRecord(record: CloudRecord) {
        require(record.collection in COLLECTIONS && record.id.matches(HASH) && record.version >= 0L)
        if (record.deleted) {
            require(record.payload == null)
            return
        }
        val p = requireNotNull(record.payload)
        require(p.toString().toByteArray(Charsets.UTF_8).size <= MAX_RECORD_BYTES) {
            "Облачная запись слишком большая"
        }
        when (record.collection) {
            "positions" -> readPoint(p).also {
                require(positionId(it) == record.id)
                readChoices(p, it)
                readRunMetadata(p, it)
                readOnlineMetadata(p, it)
            }
            "bookmarks" -> require(bookmarkId(readPoint(p)) == record.id)
            "notes" -> readNote(record.id, p)
            "shelf" -> readShelf(record.id, p)
            "statistics" -> readStatistics(record.id, p)
        }
    }

    /**
     * Lowercase ASCII only, with 1 to 161 characters, the first being a letter or digit. The
     * 161-character text limit matches the regex.
     */
    private fun JSONObject.slug(): String = text("slug", 161).also {
        require(it.matches(Regex("[a-z0-9][a-z0-9_-]{0,160}")))
    }

    /**
     * A missing key returns "" only when optional is true. Otherwise get throws JSONException.
     * Numbers and booleans fail the String check.
     */
    private fun JSONObject.text(
        name: String,
        max: Int,
        optional: Boolean = false,
        allowEmpty: Boolean = false,
    ): String {
        if (optional && !has(name)) return ""
        val value = get(name)
        // A blank string is accepted only for optional keys or when allowEmpty is set.
        require(value is String && value.length <= max && (optional || allowEmpty || value.isNotBlank()))
        // Rejects NUL and every control character below 32 except newline, carriage return and
        // tab.
        require(value.none { it == '\u0000' || (it.code < 32 && it !in "\n\r\t") })
        return value
    }

    /**
     * Only JSON integers pass. A fraction such as 1.5 or a quoted "5" fails the type check, and
     * the range is inclusive at both ends.
     */
    private fun JSONObject.integer(name: String, min: Long, max: Long): Long {
        val value = get(name)
        require(value is Int || value is Long)
        return value.toLong().also { require(it in min..max) }
    }

    /**
     * Only a JSON boolean passes. The string "true" is rejected.
     */
    private fun JSONObject.flag(name: String): Boolean {
        val value = get(name)
        require(value is Boolean)
        return value
    }

    /**
     * Checks the shared position fields for every mode. For original mode it also checks the
     * fragment and offset against the catalog manifest for that exact edition.
     */
    private fun readPoint(payload: JSONObject): ReadingPosition {
        val slug = payload.slug()
        val mode = payload.text("mode", 20)
        require(mode in MODES)
        val edition = payload.text("edition", 200)
        val run = payload.text("run", 200).also { require(it.matches(SAFE_ID)) }
        val fragment = payload.text("fragment", 200).also { require(it.matches(SAFE_ID)) }
        val offset = payload.integer("offset", 0L, 10_000_000L).toInt()
        val updated = payload.integer("updated", 0L, MAX_TIMESTAMP)

        if (mode == "original") {
            require(run == "original" && edition.matches(HASH))
            // A missing manifest raises IllegalStateException through checkNotNull, not the
            // IllegalArgumentException that require raises, so callers can tell "edition not in
            // catalog yet" apart from a malformed payload.
            val manifest = checkNotNull(repo.manifest(slug, edition)) {
                "Редакция облачного сохранения ещё не доступна в каталоге"
            }
            val fragmentIndex = checkNotNull(fragment.toIntOrNull()) {
                "Некорректный фрагмент оригинала"
            }
            // The fragment must be the canonical decimal form of a valid index. For example, "07"
            // parses to 7, but "7" != "07", so it is rejected, and "-1" parses but falls outside
            // the indices. The offset may equal the fragment length, which points just past its
            // last character.
            require(
                fragmentIndex.toString() == fragment &&
                    fragmentIndex in manifest.fragments.indices &&
                    offset <= manifest.fragments[fragmentIndex].length
            )
        } else {
            // Online positions use the fixed edition "online-v1". Interactive positions need a
            // 64-character lowercase hex edition.
            require(if (mode == "online") edition == "online-v1" else edition.matches(HASH))
        }

        return ReadingPosition(slug, mode, edition, run, fragment, offset, updated)
    }

    private data class OnlineMetadata(
        val episode: String,
        val scene: String = "",
        val textHash: String = "",
    )

    /**
     * Builds the episode, scene and text hash for an outgoing online position. Cached JSON files
     * under filesDir/online-reading/<run>/ supply values that are passed as the second argument of
     * each setting lookup. current.json can supply only the episode, while the block file, named
     * by the SHA-256 of the fragment, supplies all three. Each file read is wrapped in
     * runCatching, so a missing, oversized, malformed or mismatched file simply contributes
     * nothing.
     */
    private fun onlineMetadata(point: ReadingPosition): OnlineMetadata {
        /**
         * run is embedded in file paths. ONLINE_ID allows neither '/' nor '.', so the path stays
         * one directory below online-reading.
         */
        require(point.run.matches(ONLINE_ID))
        val cached = runCatching {
            val snapshot = File(context.filesDir, "online-reading/${point.run}/current.json")
            // The size is checked before readText loads the whole file into memory.
            require(snapshot.isFile && snapshot.length() <= MAX_JSON_BYTES)
            val envelope = JSONObject(snapshot.readText())
            val data = envelope.getJSONObject("data")
            require(data.getString("sessionId") == point.run)
            // The file must belong to this run and book. The world slug is compared after
            // replacing underscores with hyphens.
            require(data.getJSONObject("world").getString("slug").replace('_', '-') == point.slug)
            envelope.getString("episode")
        }.getOrDefault("")
        val currentBlock = runCatching {
            val blockFile = File(
                context.filesDir,
                "online-reading/${point.run}/${ContentParser.sha256(point.fragment.toByteArray(Charsets.UTF_8))}.json",
            )
            require(blockFile.isFile && blockFile.length() <= MAX_JSON_BYTES)
            val envelope = JSONObject(blockFile.readText())
            val data = envelope.getJSONObject("data")
            require(data.getString("sessionId") == point.run)
            require(data.getJSONObject("world").getString("slug").replace('_', '-') == point.slug)
            val block = data.getJSONObject("currentBlock")
            require(block.getString("blockKey") == point.fragment)
            OnlineMetadata(
                envelope.getString("episode"),
                data.getJSONObject("currentScene").getString("sceneId"),
                ContentParser.sha256(block.getString("text").toByteArray(Charsets.UTF_8)),
            )
        }.getOrNull()
        val episode = library.reading.setting(
            "online-episode:${point.run}",
            currentBlock?.episode ?: cached,
        )
        val scene = library.reading.setting(
            "online-scene:${point.run}:${point.fragment}",
            currentBlock?.scene ?: "",
        )
        val textHash = library.reading.setting(
            "online-hash:${point.run}:${point.fragment}",
            currentBlock?.textHash ?: "",
        )
        /**
         * Whatever setting returns must still be a valid episode. Otherwise this throws with a
         * message for the user, and the snapshot as a whole fails.
         */
        require(episode.matches(ONLINE_ID)) {
            "Для старого онлайн-сохранения не найден эпизод. Откройте его на исходном устройстве перед синхронизацией."
        }
        require(scene.isEmpty() || scene.matches(ONLINE_ID))
        require(textHash.isEmpty() || textHash.matches(HASH))
        return OnlineMetadata(episode, scene, textHash)
    }

    /**
     * Returns null for positions that are not online. The episode is required, while scene and
     * textHash may be absent, and when absent they are returned as "".
     */
    private fun readOnlineMetadata(payload: JSONObject, point: ReadingPosition): OnlineMetadata? {
        if (point.mode != "online") return null
        require(point.run.matches(ONLINE_ID))
        val episode = payload.text("episode", 180)
        require(episode.matches(ONLINE_ID))
        val scene = payload.text("scene", 180, optional = true)
        require(scene.isEmpty() || scene.matches(ONLINE_ID))
        val textHash = payload.text("textHash", 64, optional = true)
        require(textHash.isEmpty() || textHash.matches(HASH))
        return OnlineMetadata(episode, scene, textHash)
    }

    private fun readChoices(payload: JSONObject, point: ReadingPosition): List<Choice> {
        if (point.mode != "interactive") {
            // Positions that are not interactive may carry the key only as an empty array.
            require(!payload.has("choices") || payload.getJSONArray("choices").length() == 0)
            return emptyList()
        }
        // For interactive positions "choices" is required, and getJSONArray throws when it is
        // missing.
        val array = payload.getJSONArray("choices")
        require(array.length() <= 2000)
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            val sequence = item.integer("sequence", 0L, 1999L).toInt()
            // Sequences must run 0, 1, 2 and so on without gaps. For example, [{sequence:0},
            // {sequence:2}] fails at index 1.
            require(sequence == index)
            Choice(
                sequence,
                item.text("scene", 200).also { require(it.matches(SAFE_ID)) },
                item.text("action", 200).also { require(it.matches(SAFE_ID)) },
                item.text("target", 200).also { require(it.matches(SAFE_ID)) },
            )
        }
    }

    /**
     * runName is limited only by the text rules. ending must be empty or match SAFE_ID.
     */
    private fun readRunMetadata(payload: JSONObject, point: ReadingPosition): Pair<String, String> {
        if (point.mode != "interactive") return "" to ""
        val runName = payload.text("runName", 200, optional = true)
        val endingId = payload.text("ending", 200, optional = true)
        require(endingId.isEmpty() || endingId.matches(SAFE_ID))
        return runName to endingId
    }

    /**
     * Used only by applyBookmark, and its keys match the columns that points reads back.
     */
    private fun positionValues(p: ReadingPosition) = ContentValues().apply {
        put("slug", p.slug)
        put("mode", p.mode)
        put("edition", p.edition)
        put("run", p.run)
        put("fragment", p.fragment)
        put("offset", p.offset)
        put("updated", p.updated)
    }

    /**
     * Every part is parsed and checked before the transaction opens, so a bad payload writes
     * nothing. The transaction then makes the position, the settings and the choice rows commit
     * together.
     */
    private fun applyPosition(id: String, payload: JSONObject) {
        val point = readPoint(payload)
        require(positionId(point) == id)
        val choices = readChoices(payload, point)
        val metadata = readRunMetadata(payload, point)
        val onlineMetadata = readOnlineMetadata(payload, point)
        val database = library.reading.writableDatabase
        database.beginTransaction()
        try {
            library.reading.save(point)
            onlineMetadata?.let { metadata ->
                library.reading.setting("online-episode:${point.run}", metadata.episode, true)
                // Scene and hash are written only when non-empty, so an incoming record without
                // them leaves any values already stored for that run and fragment in place.
                if (metadata.scene.isNotEmpty()) {
                    library.reading.setting(
                        "online-scene:${point.run}:${point.fragment}",
                        metadata.scene,
                        true,
                    )
                }
                if (metadata.textHash.isNotEmpty()) {
                    library.reading.setting(
                        "online-hash:${point.run}:${point.fragment}",
                        metadata.textHash,
                        true,
                    )
                }
            }
            if (point.mode == "interactive") {
                // The run's whole history is deleted and reinserted, so an incoming list shorter
                // than the local one removes the extra steps.
                database.delete("choices", "run=?", arrayOf(point.run))
                choices.forEach { choice ->
                    val row = ContentValues().apply {
                        put("run", point.run)
                        put("sequence", choice.sequence)
                        put("scene", choice.scene)
                        put("action", choice.action)
                        put("target", choice.target)
                    }
                    check(database.insertOrThrow("choices", null, row) != -1L)
                }
                // Name and ending are written even when empty, so the stored values always follow
                // the incoming record.
                library.reading.setting("run-name:${point.run}", metadata.first, true)
                library.reading.setting("run-ending:${point.run}", metadata.second, true)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    private fun applyBookmark(id: String, payload: JSONObject) {
        val point = readPoint(payload)
        require(bookmarkId(point) == id)
        // With CONFLICT_REPLACE, a row that conflicts on a uniqueness constraint is replaced
        // instead of making the insert fail.
        val inserted = library.reading.writableDatabase.insertWithOnConflict(
            "bookmarks", null, positionValues(point), SQLiteDatabase.CONFLICT_REPLACE
        )
        check(inserted != -1L)
    }

    private fun readShelf(id: String, payload: JSONObject): ShelfEntry {
        val slug = payload.slug()
        // The id check ties the flags to the slug that the id was derived from.
        require(identity("shelf", slug) == id)
        return ShelfEntry(
            slug,
            payload.flag("favorite"),
            payload.flag("queued"),
            payload.flag("read"),
            payload.integer("updated", 0L, MAX_TIMESTAMP),
        )
    }

    /**
     * end is exclusive and must equal start plus the quote's length. For example, an offset of 120
     * with the quote "Hello" requires end to be 125, and then that value must also hash into the
     * id.
     */
    private fun readNote(id: String, payload: JSONObject): Note {
        val point = readPoint(payload)
        val start = payload.integer("start", 0L, 10_000_000L).toInt()
        val end = payload.integer("end", 1L, 10_000_000L).toInt()
        require(start == point.offset && noteId(point, end) == id)
        val quote = payload.text("quote", 32_000)
        require(quote.isNotBlank() && end == start + quote.length)
        if (point.mode == "original") {
            // The manifest lookup repeats the one in readPoint, and fragment.toInt is valid
            // because readPoint already accepted the fragment as a canonical index.
            val manifest = repo.manifest(point.slug, point.edition)!! // readPoint already validated it.
            require(end <= manifest.fragments[point.fragment.toInt()].length)
        }
        return Note(
            point,
            end,
            quote,
            payload.text("note", 20_000, allowEmpty = true),
            payload.text("title", 500),
            payload.text("author", 300),
        )
    }

    private fun applyNote(id: String, payload: JSONObject) {
        val note = readNote(id, payload)
        val point = note.point
        // Local notes have their own numeric id, so the matching row is found by recomputing the
        // cloud id of every entry. One matching row is updated, otherwise a new row is inserted.
        val existing = library.notebook.entries().firstOrNull { noteId(it.position, it.end) == id }
        val values = ContentValues().apply {
            put("slug", point.slug)
            put("title", note.title)
            put("author", note.author)
            put("mode", point.mode)
            put("edition", point.edition)
            put("run", point.run)
            put("fragment", point.fragment)
            put("start", point.offset)
            put("end", note.end)
            put("quote", note.quote)
            put("note", note.note)
            put("updated", point.updated)
        }
        if (existing != null) {
            check(
                library.notebook.writableDatabase.update(
                    "entries", values, "id=?", arrayOf(existing.id.toString())
                ) == 1
            )
        } else {
            check(library.notebook.writableDatabase.insertOrThrow("entries", null, values) != -1L)
        }
    }

    /**
     * Besides types and lengths, this enforces ordering. startedAt is at least 1, lastReadAt and
     * completedAt are at least startedAt, and an ending requires a completion and a mode other
     * than original. For example, startedAt 1000 with lastReadAt 999 is rejected. The id includes
     * the source device, so a payload cannot be relabelled to another device.
     */
    private fun readStatistics(id: String, payload: JSONObject): Pair<String, ReadingStatEntry> {
        val source = payload.text("deviceId", 200).also { require(it.matches(SAFE_ID)) }
        val slug = payload.slug()
        val mode = payload.text("mode", 20)
        require(mode in MODES)
        val edition = payload.text("edition", 200)
        require(if (mode == "online") edition == "online-v1" else edition.matches(HASH))
        val run = payload.text("run", 200)
        require(run.matches(SAFE_ID) && (mode != "original" || run == "original"))
        val active = payload.integer("activeMillis", 0L, MAX_ACTIVE_MILLIS)
        val started = payload.integer("startedAt", 1L, MAX_TIMESTAMP)
        val last = payload.integer("lastReadAt", started, MAX_TIMESTAMP)
        val completed = if (payload.isNull("completedAt")) null
        else payload.integer("completedAt", started, MAX_TIMESTAMP)
        val ending = if (payload.isNull("endingId")) null else {
            payload.text("endingId", 200).also {
                require(mode != "original" && it.matches(SAFE_ID))
            }
        }
        require(ending == null || completed != null)
        val entry = ReadingStatEntry(slug, mode, edition, run, active, started, last, completed, ending)
        require(statisticsId(source, entry) == id)
        return source to entry
    }

    /**
     * Ids cannot be turned back into keys, so each branch recomputes ids over the local rows and
     * deletes the matches. An id that matches nothing deletes nothing and raises no error.
     */
    private fun delete(record: CloudRecord) {
        when (record.collection) {
            "positions" -> points("positions")
                .filter { positionId(it) == record.id }
                .forEach {
                    library.reading.writableDatabase.delete(
                        "positions", "slug=? AND mode=? AND run=?", arrayOf(it.slug, it.mode, it.run)
                    )
                }
            "bookmarks" -> points("bookmarks")
                .filter { bookmarkId(it) == record.id }
                .forEach {
                    library.reading.writableDatabase.delete(
                        "bookmarks", "slug=? AND mode=? AND run=? AND fragment=? AND offset=?",
                        arrayOf(it.slug, it.mode, it.run, it.fragment, it.offset.toString())
                    )
                }
            "notes" -> library.notebook.entries()
                .filter { noteId(it.position, it.end) == record.id }
                .forEach { library.notebook.deleteEntry(it.id) }
            "shelf" -> library.personal.entries()
                .filter { identity("shelf", it.slug) == record.id }
                .forEach { library.personal.writableDatabase.delete("shelf", "slug=?", arrayOf(it.slug)) }
            "statistics" -> {
                // Local counters are matched with this device's id. The remote counter stored
                // under the same record id is removed too.
                library.stats.entries()
                    .filter { statisticsId(deviceId, it) == record.id }
                    .forEach(library.stats::deleteLocalCounter)
                library.stats.deleteRemoteCounter(record.id)
            }
        }
    }

    /**
     * HASH matches 64 lowercase hex characters. SAFE_ID allows 1 to 200 letters, digits, '_' and
     * '-', and ONLINE_ID allows the same characters up to 180. MAX_RECORD_BYTES is 61,440 bytes,
     * and MAX_JSON_BYTES caps the cached files read by onlineMetadata.
     */
    companion object {
        private val COLLECTIONS = setOf("positions", "bookmarks", "shelf", "notes", "statistics")
        private val MODES = setOf("original", "interactive", "online")
        private val HASH = Regex("[a-f0-9]{64}")
        private val SAFE_ID = Regex("[A-Za-z0-9_-]{1,200}")
        private val ONLINE_ID = Regex("[A-Za-z0-9_-]{1,180}")
        private const val MAX_RECORD_BYTES = 60 * 1024
        private const val MAX_JSON_BYTES = 8_000_000L
        private const val MAX_ACTIVE_MILLIS = 3_155_760_000_000L
        private const val MAX_TIMESTAMP = 253_402_300_799_999L
    }
}
