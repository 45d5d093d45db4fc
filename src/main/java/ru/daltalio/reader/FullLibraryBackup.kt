/*
 * Exports, previews and restores the reader's saved state as one versioned JSON document. The
 * state lives in four SQLite stores, and book files are not included. export snapshots every table
 * and re-parses its own output, so anything it writes must also pass import validation. preview
 * and restore both parse and validate the incoming text and snapshot the current state. They then
 * call prepare, which builds an ordered list of writes, renames interactive runs that diverge,
 * merges conflicting rows and checks every size and overflow limit before anything is written. All
 * of this runs inside databases(), which locks the four stores, attaches three databases to the
 * first and wraps the block in one transaction. Because of that, any failed require or check in
 * applyRestore rolls the whole restore back.
 */
package ru.daltalio.reader

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.PriorityQueue
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Полная переносимая копия читательского состояния: места чтения, закладки, решения,
 * настройки, списки, цитаты, черновики, маршрут и статистика. Файлы книг в неё не входят.
 */
class FullLibraryBackup(
    private val context: Context,
    private val repo: BookRepository,
    private val reading: ReadingStore,
    private val personal: PersonalLibraryStore,
    private val notebook: NotebookStore,
    private val stats: ReadingStats,
) {
    companion object {
        /**
         * Upper bound on the UTF-8 byte size of a backup. parse checks it and also passes it to
         * BackupJsonGuard.
         */
        const val MAX_BYTES = 16 * 1024 * 1024
        /**
         * Limit on the total number of rows across all sections, counted cumulatively in parse. It
         * is also the upper bound for a choice sequence and for a run-count setting value.
         */
        private const val MAX_ROWS = 50_000
        /**
         * Inclusive upper bound for every millisecond timestamp field that is validated.
         */
        private const val MAX_TIME = 253_402_300_799_999L
        /**
         * Separator used by mergeText to split notes into pieces and join them again. Duplicate
         * pieces across both sides are dropped.
         */
        private const val MERGE_SEPARATOR = "\n\n—— Ещё одна сохранённая заметка ——\n\n"
        /**
         * Book slug: 1 to 161 characters, starting with a lowercase letter or digit.
         */
        private val SAFE_SLUG = Regex("[a-z0-9][a-z0-9_-]{0,160}")
        /**
         * Identifier for devices, editions, runs, fragments, scenes and the like: 1 to 200
         * characters, not starting with '.', ':' or '-'.
         */
        private val SAFE_ID = Regex("[A-Za-z0-9_][A-Za-z0-9_.:-]{0,199}")
        /**
         * Exactly 64 lowercase hex characters. It is required for statistics record_id, quote
         * draft keys and online-hash values.
         */
        private val HASH = Regex("[a-f0-9]{64}")
        /**
         * Setting names that are exported as they are. Every other allowed setting is recognised
         * by a prefix in allowedSetting.
         */
        private val APPEARANCE = setOf("font", "theme", "keep-awake", "section-background", "reader-family", "reader-spacing", "reader-margin")
    }

    /**
     * Describes each backed-up table. json is the section name in the document, sql is the table
     * qualified by its attached alias, columns gives the exported columns in order, and key lists
     * the columns that identify a row for duplicate checks and merging.
     */
    private enum class Table(val json: String, val sql: String, val columns: List<String>, val key: List<String>) {
        POSITIONS("positions", "main.positions", listOf("slug", "mode", "edition", "run", "fragment", "offset", "updated"), listOf("slug", "mode", "run")),
        /**
         * Bookmarks share the position columns, but their key leaves out edition. Two bookmarks of
         * different editions at the same coordinates therefore collide, and bookmark() in prepare
         * rejects that case.
         */
        BOOKMARKS("bookmarks", "main.bookmarks", POSITIONS.columns, listOf("slug", "mode", "run", "fragment", "offset")),
        CHOICES("choices", "main.choices", listOf("run", "sequence", "scene", "action", "target"), listOf("run", "sequence")),
        SETTINGS("settings", "main.settings", listOf("name", "value"), listOf("name")),
        SHELF("shelf", "backup_personal.shelf", listOf("slug", "favorite", "queued", "manual_read", "updated"), listOf("slug")),
        ENTRIES("entries", "backup_notebook.entries", listOf("id", "slug", "title", "author", "mode", "edition", "run", "fragment", "start", "end", "quote", "note", "updated"), listOf("slug", "mode", "edition", "run", "fragment", "start", "end")),
        DRAFTS("drafts", "backup_notebook.drafts", listOf("draft_key", "note"), listOf("draft_key")),
        LABELS("bookmarkLabels", "backup_notebook.bookmark_labels", listOf("slug", "mode", "edition", "run", "fragment", "offset", "label"), listOf("slug", "mode", "edition", "run", "fragment", "offset")),
        /**
         * The trail key excludes sequence, so a fragment appears at most once per run. sequence
         * only orders the rows.
         */
        TRAIL("trail", "backup_notebook.trail", listOf("sequence", "slug", "mode", "edition", "run", "fragment"), listOf("slug", "mode", "edition", "run", "fragment")),
        /**
         * Counters imported from other devices. This device's own counters live in
         * backup_stats.runs, which lacks the first two columns (record_id, device_id). snapshot
         * adds those two columns back.
         */
        STATISTICS("statistics", "backup_stats.remote_statistics", listOf(
            "record_id", "device_id", "slug", "mode", "edition", "run", "active_ms", "started_at", "last_read_at", "completed_at", "ending_id",
        ), listOf("record_id")),
    }

    /**
     * since is the recording start time, and rows holds every table's rows keyed by Table.
     */
    private data class Payload(
        val source: String,
        val since: Long,
        val rows: Map<Table, List<Map<String, Any?>>>,
    )

    /**
     * forks counts renamed runs. unknown counts incoming slugs missing from the catalogue. counts
     * holds the incoming row counts per table, taken before any merging.
     */
    private data class Plan(
        val writes: List<Write>,
        val since: Long,
        val forks: Int,
        val unknown: Int,
        val orphanDrafts: Int,
        val counts: Map<Table, Int>,
        val trail: TrailPlan?,
    )

    /**
     * localStatistics is true when a statistics row's device_id equals the current device.
     * applyRestore then writes the row into runs instead of remote_statistics.
     */
    private data class Write(val table: Table, val row: Map<String, Any?>, val localStatistics: Boolean = false)
    /**
     * before is the current trail. after is the complete new trail, renumbered from 1.
     */
    private data class TrailPlan(val before: List<Map<String, Any?>>, val after: List<Map<String, Any?>>)

    fun export(): String {
        /**
         * Persists a device id if none exists yet, so that exported counters carry a stable
         * origin.
         */
        val source = deviceId(create = true)
        return databases { db ->
            val payload = snapshot(db, source)
            // The document is re-parsed before being returned. If any stored row fails the same
            // validation as an import, export throws instead of producing a file that restore
            // would refuse.
            JSONObject()
                .put("format", "daltalio-library")
                .put("version", 2)
                .put("sourceDeviceId", source)
                .put("createdAt", System.currentTimeMillis())
                .put("recordingStartedAt", payload.since)
                .apply { Table.entries.forEach { table -> put(table.json, JSONArray(payload.rows.getValue(table).map { row -> json(row) })) } }
                .toString()
                .also { parse(it) }
        }
    }

    fun preview(raw: String): String {
        // Parsing happens before the stores are locked, so malformed input fails without touching
        // the databases.
        val payload = parse(raw)
        return databases { db ->
            val current = snapshot(db, deviceId(create = false))
            // prepare performs every check that restore would, but its plan is only described,
            // never applied.
            describe(prepare(payload, current), restored = false)
        }
    }

    fun restore(raw: String): String {
        val payload = parse(raw)
        // The id is created before locking, because restore needs a real device to decide which
        // incoming counters are local.
        val current = deviceId(create = true)
        return databases { db -> applyRestore(db, payload, current) }
    }

    private fun applyRestore(db: SQLiteDatabase, payload: Payload, current: String): String {
        // The plan is rebuilt from a snapshot taken inside the transaction, so it matches exactly
        // the state being modified.
        val plan = prepare(payload, snapshot(db, current))
        // Maps a quote id from the backup to the local id of the row that was inserted or updated.
        // The draft branch below uses it to rewrite "entry:" keys.
        val ids = HashMap<Long, Long>()
        // Маршрут применяется перед первой записью статистики.
        var trailApplied = false
        // Writes arrive in the order prepare appended them. Entries come before drafts, so every
        // id a draft needs is already present in ids.
        plan.writes.forEach { write ->
            if (write.table == Table.STATISTICS && !trailApplied) {
                applyTrail(db, plan.trail)
                trailApplied = true
            }
            val row = write.row.toMutableMap()
            when {
                // The backup's id is never written. An existing quote is found by its seven key
                // columns, and a new one is inserted without an id.
                write.table == Table.ENTRIES -> {
                    val oldId = number(row, "id")
                    row.remove("id")
                    // All key values are bound as text, in the same order as
                    // Table.ENTRIES.key.where().
                    val args = Table.ENTRIES.key.map { row[it].toString() }.toTypedArray()
                    val existing = db.rawQuery("SELECT id FROM backup_notebook.entries WHERE ${Table.ENTRIES.key.where()}", args).use {
                        if (it.moveToFirst()) it.getLong(0) else null
                    }
                    // Существующая цитата обновляется на месте и сохраняет свой id.
                    if (existing != null) {
                        // update requires exactly one affected row, otherwise the whole restore
                        // fails.
                        update(db, Table.ENTRIES.sql, row, "id=?", arrayOf(existing.toString()))
                        ids[oldId] = existing
                    } else ids[oldId] = insert(db, Table.ENTRIES.sql, row)
                }
                // Keys of the form "entry:N" are rewritten to the local id. "quote:" keys are
                // written unchanged.
                write.table == Table.DRAFTS -> {
                    val key = row.getValue("draft_key").toString()
                    if (key.startsWith("entry:")) {
                        val newId = ids[key.substringAfter(':').toLong()] ?: error("Нет цитаты для черновика")
                        row["draft_key"] = "entry:$newId"
                    }
                    // A missing draft reads as an empty string, so mergeText simply returns the
                    // incoming note.
                    val old = db.rawQuery("SELECT note FROM backup_notebook.drafts WHERE draft_key=?", arrayOf(row.getValue("draft_key").toString())).use {
                        if (it.moveToFirst()) it.getString(0) else ""
                    }
                    row["note"] = mergeText(old, row.getValue("note").toString())
                    upsert(db, Table.DRAFTS.sql, row)
                }
                // This device's own counter goes back into runs without its id columns. Any
                // remote_statistics row with the same record_id is deleted, so that counter is
                // kept only in runs.
                write.table == Table.STATISTICS && write.localStatistics -> {
                    val id = row.remove("record_id").toString()
                    row.remove("device_id")
                    upsert(db, "backup_stats.runs", row)
                    db.delete("backup_stats.remote_statistics", "record_id=?", arrayOf(id))
                }
                else -> upsert(db, write.table.sql, row)
            }
        }
        // Маршрут применяется и тогда, когда статистики в плане нет.
        if (!trailApplied) applyTrail(db, plan.trail)
        // Keeps the earlier of the stored start and the plan's start. plan.since is already the
        // minimum of the incoming and current values.
        db.execSQL("UPDATE backup_stats.metadata SET value=MIN(value,?) WHERE name='recording_started_at'", arrayOf(plan.since))
        return describe(plan, restored = true)
    }

    /**
     * Locks the four stores in a fixed order: reading, personal, notebook, stats. Operations that
     * also go through these stores cannot interleave with a backup.
     */
    private fun databases(block: (SQLiteDatabase) -> String): String = synchronized(reading) {
      synchronized(personal) { synchronized(notebook) { synchronized(stats) {
        val dbs = listOf(reading.writableDatabase, personal.writableDatabase, notebook.writableDatabase, stats.writableDatabase)
        // ATTACH works by file path, so all four databases must be separate files, and none may be
        // in memory.
        if (dbs.map { it.path }.distinct().size != 4 || dbs.any { it.path == ":memory:" }) throw IllegalArgumentException("Для резервной копии нужны отдельные файловые базы")
        // SQLite commits a transaction across attached databases atomically only with a rollback
        // journal. WAL and other modes are rejected before anything is attached.
        dbs.forEach { database ->
            require(database.rawQuery("PRAGMA journal_mode", null).use { check(it.moveToFirst()); it.getString(0) }.lowercase() in setOf("delete", "truncate", "persist")) {
                "Восстановление остановлено: режим базы не поддерживает общую транзакцию"
            }
            // Requires synchronous to be at least NORMAL (value 1).
            require(database.rawQuery("PRAGMA synchronous", null).use { check(it.moveToFirst()); it.getInt(0) } >= 1) {
                "Восстановление остановлено: отключена надёжная запись базы"
            }
        }
        // Tables of the first database are addressed as main.*, and the others through the aliases
        // below.
        val main = dbs.first()
        // Остальные базы подключаются к первой, чтобы все изменения шли одной транзакцией.
        check(!main.inTransaction()) { "Библиотека занята другой операцией" }
        // Aliases follow the order of dbs after the first entry. They must match the prefixes used
        // in Table.sql and in the direct SQL of this class.
        val aliases = listOf("backup_personal", "backup_notebook", "backup_stats")
        val attached = mutableListOf<String>()
        try {
            aliases.forEachIndexed { index, alias ->
                main.execSQL("ATTACH DATABASE ? AS $alias", arrayOf(dbs[index + 1].path))
                // Only aliases that attached successfully are recorded, so the finally block
                // detaches exactly those.
                attached += alias
            }
            main.beginTransaction()
            try {
                val result = block(main)
                // Reached only if block returns. An exception skips it, and endTransaction then
                // rolls back every attached database together.
                main.setTransactionSuccessful()
                result
            } finally {
                main.endTransaction()
            }
        } finally {
            // Подключённые базы отключаются в любом случае.
            attached.asReversed().forEach { main.execSQL("DETACH DATABASE $it") }
        }
      } } }
    }

    private fun deviceId(create: Boolean): String {
        // The device id is kept in the private preferences file "library-device" under the key
        // "id".
        val prefs = context.getSharedPreferences("library-device", Context.MODE_PRIVATE)
        // A stored id that does not match SAFE_ID stops the operation instead of being exported or
        // compared.
        prefs.getString("id", null)?.let { return it.also { value -> require(value.matches(SAFE_ID)) { "Некорректный идентификатор устройства" } } }
        if (!create) return "backup-preview-device"
        val value = UUID.randomUUID().toString()
        // commit writes synchronously and returns whether it succeeded. The new id is only used
        // once it has been persisted.
        check(prefs.edit().putString("id", value).commit()) { "Не удалось сохранить идентификатор устройства" }
        return value
    }

    /**
     * Null becomes JSONObject.NULL so the key stays present. parse requires each object to contain
     * exactly the table's columns.
     */
    private fun json(row: Map<String, Any?>) = JSONObject().apply { row.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
    // Ключ строки — JSON-массив значений перечисленных столбцов.
    private fun key(row: Map<String, Any?>, names: List<String>) = JSONArray(names.map(row::get)).toString()
    /**
     * Throws ClassCastException if the value is missing or not a String.
     */
    private fun Map<String, Any?>.string(key: String) = this[key] as String
    /**
     * Accepts any Number, so values parsed from JSON as Int and values read from SQLite as Long
     * compare equally once converted.
     */
    private fun Map<String, Any?>.number(key: String) = (this[key] as Number).toLong()
    /**
     * Named differently on the JVM because the extension number above compiles to the same
     * signature.
     */
    @JvmName("rowNumber") private fun number(row: Map<String, Any?>, key: String) = row.number(key)
    /**
     * Example: ["slug", "mode"] becomes "slug=? AND mode=?". Callers bind the arguments in the
     * same order.
     */
    private fun List<String>.where() = joinToString(" AND ") { "$it=?" }

    /**
     * Derives the record id from the device and the four run coordinates only. The same run on the
     * same device always gets the same id, whatever its counters.
     */
    private fun statisticsId(device: String, row: Map<String, Any?>): String = cloudId(
        JSONArray(listOf("statistics", device, row["slug"], row["mode"], row["edition"], row["run"])).toString(),
    )

    /**
     * Reads every table into the same shape that parse produces, so prepare can compare incoming
     * and current rows directly.
     */
    private fun snapshot(db: SQLiteDatabase, device: String): Payload {
        val rows = Table.entries.associateWith { table ->
            db.read(table.sql, table.columns, if (table == Table.TRAIL) "sequence" else null).filter {
                if (table != Table.SETTINGS) return@filter true
                allowedSetting(it.string("name"))
            }.toMutableList()
        }
        // Local counters are read without their two id columns. They are then stamped with the
        // given device and with the id derived from that device.
        rows.getValue(Table.STATISTICS) += db.read("backup_stats.runs", Table.STATISTICS.columns.drop(2), null).map { row ->
            row.toMutableMap().apply {
                put("device_id", device)
                put("record_id", statisticsId(device, this))
            }
        }
        // Строки с одинаковым record_id объединяются в один счётчик.
        val statistics = rows.getValue(Table.STATISTICS)
        // A local counter and an earlier imported copy with the same record_id collapse into one
        // row through mergeCounter.
        statistics.groupBy { it.string("record_id") }.entries.let { groups ->
            statistics.clear()
            statistics += groups.map { (_, group) -> group.reduce { acc, next -> mergeCounter(acc, next) } }
        }
        // The recording_started_at metadata row must exist, otherwise check fails.
        val since = db.rawQuery("SELECT value FROM backup_stats.metadata WHERE name='recording_started_at'", null).use {
            check(it.moveToFirst()); it.getLong(0)
        }
        return Payload(device, since, rows)
    }

    /**
     * Builds the SELECT with the column list in order, and adds ORDER BY only when order is given.
     */
    private fun SQLiteDatabase.read(table: String, columns: List<String>, order: String?): List<Map<String, Any?>> =
        rawQuery("SELECT ${columns.joinToString(",")} FROM $table${order?.let { " ORDER BY $it" } ?: ""}", null).use { cursor ->
            buildList {
                // LinkedHashMap keeps column order. Floating-point and blob cells stop the read
                // with an error.
                while (cursor.moveToNext()) add(LinkedHashMap<String, Any?>().apply {
                    columns.forEachIndexed { index, name ->
                        put(name, when (cursor.getType(index)) {
                            Cursor.FIELD_TYPE_NULL -> null
                            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                            Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
                            else -> error("Неподдерживаемый тип данных библиотеки")
                        })
                    }
                })
            }
        }

    private fun parse(raw: String): Payload {
        // The size is measured in UTF-8 bytes, not in characters.
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "Копия больше 16 МБ" }
        BackupJsonGuard.check(raw, MAX_BYTES)
        val tokener = JSONTokener(raw)
        // Exactly one top-level JSON object is accepted.
        val root = tokener.nextValue()
        check(root is JSONObject) { "Некорректная копия библиотеки" }
        require(tokener.nextClean() == '\u0000') { "Лишние данные после резервной копии" }
        // integer with bounds 2..2 accepts only the integer 2 for the version.
        require(root.opt("format") == "daltalio-library" && integer(root.opt("version"), 2, 2) == 2L) { "Неподдерживаемый формат резервной копии" }
        val known = Table.entries.map { it.json }.toSet() + setOf("format", "version", "createdAt", "sourceDeviceId", "recordingStartedAt")
        // Unknown top-level fields are rejected. Missing fields fail later: table sections at the
        // "Отсутствует раздел" check, and counters in integer(), which refuses null.
        require(root.keys().asSequence().all { it in known }) { "Неизвестные поля резервной копии" }
        val source = text(root.opt("sourceDeviceId"), 200).also { require(it.matches(SAFE_ID)) }
        // createdAt is only validated. recordingStartedAt becomes the payload's since.
        integer(root.opt("createdAt"), 1, MAX_TIME); val started = integer(root.opt("recordingStartedAt"), 1, MAX_TIME)
        var rows = 0
        val tables = Table.entries.associateWith { table ->
            val array = root.opt(table.json) as? JSONArray ?: error("Отсутствует раздел ${table.json}")
            // The row count accumulates over the sections in enum order. It is checked after each
            // section is added.
            rows += array.length(); require(rows <= MAX_ROWS) { "В копии больше 50 000 записей" }
            val keys = HashSet<String>()
            List(array.length()) { index ->
                val item = array.opt(index) as? JSONObject ?: error("Некорректная запись ${table.json}")
                // Each record must have exactly the table's columns, with none missing and none
                // extra.
                require(item.keys().asSequence().toSet() == table.columns.toSet()) { "Неверные поля ${table.json}" }
                // Every row is first validated, then its key is checked for duplicates within its
                // own section.
                table.columns.associateWith { name -> item.get(name).let { if (it == JSONObject.NULL) null else it } }.also { validate(table, it) }
                    .also { row -> require(keys.add(key(row, table.key))) { "Повтор записи ${table.json}" } }
            }
        }
        val entries = tables.getValue(Table.ENTRIES)
        // Quote ids must be unique in the backup, because drafts refer to them by id.
        val entryIds = entries.map { it.number("id") }
        require(entryIds.distinct().size == entries.size) { "Повтор идентификатора цитаты" }
        val ids = entryIds.toSet()
        tables.getValue(Table.DRAFTS).forEach { row ->
            val key = row.string("draft_key")
            // Every "entry:" draft must point at a quote contained in this same backup.
            if (key.startsWith("entry:")) require(key.substringAfter(':').toLong() in ids) { "Черновик ссылается на отсутствующую цитату" }
        }
        // Within each run, the sorted sequences must be exactly 0 to n-1. For example 2,0,1
        // passes, while 0,2 or 0,0 fails.
        tables.getValue(Table.CHOICES).groupBy { it.string("run") }.values.forEach { run ->
            require(run.map { it.number("sequence") }.sorted() == run.indices.map(Int::toLong)) { "Нарушен порядок решений прохождения" }
        }
        return Payload(source, started, tables)
    }

    /**
     * max is counted in UTF-16 characters. Unless blank is true, empty and whitespace-only strings
     * are rejected.
     */
    private fun text(value: Any?, max: Int, blank: Boolean = false): String {
        require(value is String && value.length <= max && (blank || value.isNotBlank())) { "Некорректная строка в копии" }
        // Rejects NUL and every control character below space except tab, newline and carriage
        // return.
        require(value.all { it != '\u0000' && (it >= ' ' || it == '\n' || it == '\r' || it == '\t') }) { "Управляющий символ в копии" }
        return value
    }
    private fun integer(value: Any?, min: Long, max: Long): Long {
        // Only JSON integers parsed as Int or Long pass. A number such as 1.0 is rejected.
        require(value is Int || value is Long) { "Ожидалось целое число" }
        return value.toLong().also { require(it in min..max) { "Число вне допустимого диапазона" } }
    }
    /**
     * Reuses the text check with a 200-character limit and then requires the SAFE_ID form.
     */
    private fun identifier(value: Any?) = text(value, 200).also { require(it.matches(SAFE_ID)) { "Некорректная координата чтения" } }

    /**
     * Each failed check throws through require, so a single bad field aborts the whole parse.
     */
    private fun validate(table: Table, row: Map<String, Any?>) {
        // Validates reading coordinates shared by several tables. offset and updated are checked
        // only for tables that have those columns.
        fun point() {
            require(text(row["slug"], 161).matches(SAFE_SLUG)) { "Некорректный код книги" }
            require(row["mode"] in listOf("original", "interactive", "online")) { "Некорректный режим чтения" }
            identifier(row["edition"]); identifier(row["run"])
            identifier(row["fragment"])
            // Original mode allows only the run named "original".
            require(row["mode"] != "original" || row["run"] == "original") { "Неверное прохождение оригинала" }
            if ("offset" in table.columns) integer(row["offset"], 0, Int.MAX_VALUE.toLong())
            if ("updated" in table.columns) integer(row["updated"], 0, MAX_TIME)
        }
        when (table) {
            Table.POSITIONS, Table.BOOKMARKS -> point()
            Table.CHOICES -> {
                identifier(row["run"])
                // Sequences share the MAX_ROWS bound. parse separately requires them to be
                // contiguous from 0.
                integer(row["sequence"], 0, MAX_ROWS.toLong()); identifier(row["scene"])
                identifier(row["action"]); identifier(row["target"])
            }
            Table.SETTINGS -> {
                // The name length limit comes first; allowedSetting then restricts the name to the
                // known names and prefixes.
                val name = text(row["name"], 610)
                val value = text(row["value"], 400, blank = true)
                require(allowedSetting(name)) { "Настройка не относится к чтению" }
                when (name) {
                    "theme" -> require(value in setOf("paper", "white", "night"))
                    "font" -> require(value.toIntOrNull() in 12..30)
                    "keep-awake" -> require(value in setOf("on", "off"))
                    "section-background" -> require(value in setOf("plain", "site"))
                    "reader-family" -> require(value in setOf("serif", "sans"))
                    "reader-spacing" -> require(value.toDoubleOrNull()?.let { it.isFinite() && it in 1.2..1.8 } == true)
                    "reader-margin" -> require(value.toIntOrNull() in 12..36)
                    else -> {
                        // The name is split at its first colon. For "online-scene:r:x" this gives
                        // group "online-scene" and target "r:x".
                        val group = name.substringBefore(':'); val target = name.substringAfter(':')
                        // allowedSetting has already limited names to these groups and the
                        // appearance names, so every name reaching here matches a branch.
                        when (group) {
                            "run-name" -> {
                                // The run name is free text of up to 200 characters and may be
                                // blank.
                                identifier(target); require(value.length <= 200)
                            }
                            "run-ending", "online-episode" -> {
                                identifier(target); if (value.isNotEmpty()) identifier(value)
                            }
                            "run-count" -> {
                                // The target of run-count is a book slug, not a run.
                                require(target.matches(SAFE_SLUG) && value.toIntOrNull() in 0..MAX_ROWS)
                            }
                            "online-scene", "online-hash" -> {
                                // The target must contain a colon, that is, a run followed by a
                                // further part. prepare relies on this form when it renames
                                // "online-scene:run:" prefixes.
                                require(target.length <= 401 && target.contains(':') && target.all { it.isLetterOrDigit() || it in "_.:-" })
                                // The else belongs to the inner if. A non-empty value must be a
                                // hash for online-hash and an identifier for online-scene.
                                if (value.isNotEmpty()) if (group == "online-hash") require(value.matches(HASH)) else identifier(value)
                            }
                        }
                    }
                }
            }
            Table.SHELF -> {
                require(text(row["slug"], 161).matches(SAFE_SLUG))
                // Each flag must be 0 or 1. prepare merges them with max.
                listOf("favorite", "queued", "manual_read").forEach { integer(row[it], 0, 1) }
                integer(row["updated"], 0, MAX_TIME)
            }
            Table.ENTRIES -> {
                point()
                // Ids start at 1, which matches the "entry:" draft key pattern that excludes 0.
                integer(row["id"], 1, Long.MAX_VALUE)
                text(row["title"], 1_000)
                text(row["author"], 1_000, blank = true)
                val start = integer(row["start"], 0, Int.MAX_VALUE.toLong())
                // The span must equal the quote's length. For example start 10 and end 15 require
                // a quote of exactly 5 characters.
                require(integer(row["end"], start, Int.MAX_VALUE.toLong()) - start == text(row["quote"], 100_000).length.toLong()) {
                    "Координаты цитаты не совпадают с текстом"
                }
                text(row["note"], 20_000, blank = true)
            }
            Table.DRAFTS -> {
                val key = text(row["draft_key"], 240)
                // A draft is tied either to a quote id ("entry:" followed by up to 19 digits
                // without a leading zero) or to a quote hash key.
                require(key.matches(Regex("entry:[1-9][0-9]{0,18}")) || key.matches(Regex("quote:[a-f0-9]{64}"))) { "Некорректный ключ черновика" }
                // A 19-digit number can exceed Long.MAX_VALUE. For example 9999999999999999999
                // fails here even though it matches the pattern.
                require(!key.startsWith("entry:") || key.substringAfter(':').toLongOrNull() != null)
                text(row["note"], 20_000, blank = true)
            }
            Table.LABELS -> { point(); text(row["label"], 400) }
            Table.TRAIL -> { point(); integer(row["sequence"], 1, Long.MAX_VALUE) }
            // Statistics carry their own coordinates and cannot use point(), which also demands a
            // fragment.
            Table.STATISTICS -> {
                val device = identifier(row["device_id"])
                require(text(row["record_id"], 64).matches(HASH))
                // record_id must equal the id recomputed from the row's own device and
                // coordinates. A counter therefore cannot be moved to another run or device by
                // editing the file.
                require(row["record_id"] == statisticsId(device, row)) { "Не совпадает происхождение статистики" }
                require(text(row["slug"], 161).matches(SAFE_SLUG))
                require(row["mode"] in listOf("original", "interactive", "online"))
                identifier(row["edition"]); identifier(row["run"])
                require(row["mode"] != "original" || row["run"] == "original")
                integer(row["active_ms"], 0, Long.MAX_VALUE)
                val started = integer(row["started_at"], 1, MAX_TIME)
                // The last read time and the completion time may not come before the start time.
                integer(row["last_read_at"], started, MAX_TIME)
                row["completed_at"]?.let { completed -> integer(completed, started, MAX_TIME) }
                // An ending is allowed only outside original mode.
                row["ending_id"]?.let { ending -> require(row["mode"] != "original"); identifier(ending) }
            }
        }
    }

    /**
     * Decides which settings are exported and imported. snapshot also uses it to filter the
     * current settings.
     */
    private fun allowedSetting(name: String) = name in APPEARANCE || name.startsWith("run-name:") || name.startsWith("run-ending:") ||
        name.startsWith("run-count:") || name.startsWith("online-episode:") || name.startsWith("online-scene:") || name.startsWith("online-hash:")

    /**
     * Works only on mutable copies of the incoming rows. It returns the writes plus the figures
     * that describe() reports, and throws on any conflict it cannot merge.
     */
    private fun prepare(incoming: Payload, current: Payload): Plan {
        val rows = incoming.rows.mapValues { (_, list) -> list.map { it.toMutableMap() }.toMutableList() }
        val currentChoices = current.rows.getValue(Table.CHOICES).groupBy { it.string("run") }
        val incomingChoices = incoming.rows.getValue(Table.CHOICES).groupBy { it.string("run") }
        // Identifies the book and edition a run belongs to.
        fun contextKey(row: Map<String, Any?>) = key(row, listOf("slug", "mode", "edition"))
        // Rows that carry reading coordinates. They are also used below to count books missing
        // from the catalogue.
        val incomingRows = listOf(Table.POSITIONS, Table.BOOKMARKS, Table.ENTRIES, Table.LABELS, Table.TRAIL, Table.STATISTICS).flatMap { incoming.rows.getValue(it) }
        val incomingInteractive = incomingRows.filter { it["mode"] == "interactive" }.groupBy { it.string("run") }
        val currentInteractive = listOf(Table.POSITIONS, Table.BOOKMARKS, Table.ENTRIES, Table.TRAIL, Table.STATISTICS).flatMap { current.rows.getValue(it) }
            .filter { it["mode"] == "interactive" }.groupBy { it.string("run") }
        val hashPrefix = "backup-run"
        val runCols = listOf("sequence", "scene", "action", "target")
        // При расхождении цепочки решений или книги прохождение получает новое имя,
        // производное от совпадающего префикса цепочки.
        val runIds = linkedMapOf<String, String>()
        // Looks at each run named by interactive rows or by choices, and searches for a local run
        // name the incoming run can safely share.
        incomingInteractive.keys.union(incomingChoices.keys).forEach { oldRun ->
            val incomingChain = incomingChoices[oldRun].orEmpty().sortedBy { it.number("sequence") }
            val candidateContext = incomingInteractive[oldRun].orEmpty()
            // All interactive rows of one incoming run must belong to the same book and edition.
            require(candidateContext.map { contextKey(it) }.distinct().size <= 1) { "Прохождение принадлежит разным книгам" }
            // The set of tried names ends the search once a derived name repeats.
            val tried = HashSet<String>()
            var candidate = oldRun
            while (tried.add(candidate)) {
                val currentChain = currentChoices[candidate].orEmpty().sortedBy { it.number("sequence") }
                // Index of the first choice that exists on both sides and differs. If one chain is
                // just a prefix of the other, the result is null. Example: incoming a,b,c against
                // current a,x gives 1.
                val divergence = incomingChain.indices.firstOrNull { it < currentChain.size && key(incomingChain[it], runCols) != key(currentChain[it], runCols) }
                val currentContext = currentInteractive[candidate].orEmpty()
                // A conflict exists when the local run with this name already has interactive rows
                // for a different book or edition.
                val contextConflict = currentContext.isNotEmpty() && incomingInteractive[oldRun].orEmpty().isNotEmpty() && currentContext.any {
                    contextKey(it) != contextKey(incomingInteractive[oldRun].orEmpty().first())
                }
                // A compatible name is kept. Only names that differ from the original are recorded
                // as renames.
                if (divergence == null && !contextConflict) {
                    if (candidate != oldRun) runIds[oldRun] = candidate
                    return@forEach
                }
                // The new name depends on the shared prefix plus the first differing choice;
                // divergence 1 takes 2 choices. With a context conflict only, the prefix is empty.
                val stableChain = incomingChain.take((divergence ?: -1) + 1)
                val context = incomingInteractive[oldRun]?.firstOrNull()?.let { contextKey(it) } ?: ""
                // The derived name is deterministic, so importing the same backup again reaches
                // the same name. The loop checks it against the current choices again.
                candidate = "backup-" + cloudId(JSONArray(listOf(hashPrefix, oldRun, context, stableChain.map { key(it, runCols) })).toString()).take(48)
            }
            throw IllegalArgumentException("Коллизия сохранённых прохождений")
        }
        // Maps each quote draft key computed with the old run to the key computed with the renamed
        // run.
        val quoteKeyFor = linkedMapOf<String, String>()
        rows.forEach { (table, list) -> list.forEach { row ->
            if (table == Table.SETTINGS) {
                val name = row.string("name")
                runIds.forEach { (old, new) ->
                    if (name in setOf("run-name:$old", "run-ending:$old", "online-episode:$old")) row["name"] = name.substringBefore(':') + ":" + new
                    if (name.startsWith("online-scene:$old:") || name.startsWith("online-hash:$old:"))
                        // Keeps the part after the run. For example "online-scene:r1:s" becomes
                        // "online-scene:backup-x:s".
                        row["name"] = name.substringBefore(':') + ":" + new + name.substringAfter(":$old")
                }
            } else if (table != Table.STATISTICS) row["run"]?.let { old ->
                val new = runIds[old as String]
                if (new != null) {
                    // Ключ черновика цитаты зависит от прохождения, поэтому запоминается его новое значение.
                    val oldQuote = if (table == Table.ENTRIES) prepareQuoteDraft(row) else null
                    row["run"] = new
                    if (oldQuote != null) quoteKeyFor[oldQuote] = prepareQuoteDraft(row)
                }
            }
        } }
        // Черновики цитат переходят на новые ключи.
        rows.getValue(Table.DRAFTS).forEach { row -> quoteKeyFor[row.string("draft_key")]?.let { row["draft_key"] = it } }
        // Финал переименованного прохождения переносится в отдельный счётчик без времени чтения,
        // а исходная запись теряет финал.
        val synthesized = mutableListOf<MutableMap<String, Any?>>()
        // Only interactive counters of renamed runs are affected. The original row stays under its
        // old run but loses its completion and ending.
        rows.getValue(Table.STATISTICS).forEach { row ->
            val newRun = if (row["mode"] == "interactive") runIds[row.string("run")] else null
            if (newRun != null) {
                if (row["completed_at"] != null) {
                    // The copy under the new run keeps the completion, has active_ms set to 0 and
                    // gets a record_id derived for the new run.
                    synthesized += row.toMutableMap().apply { put("run", newRun); put("active_ms", 0L); put("record_id", statisticsId(string("device_id"), this)) }
                }
                row["completed_at"] = null
                row["ending_id"] = null
            }
        }
        rows.getValue(Table.STATISTICS) += synthesized
        // Счётчики с одинаковым record_id объединяются.
        rows.getValue(Table.STATISTICS).run {
            val groups = groupBy { it.string("record_id") }
            clear(); addAll(groups.values.map { group -> group.reduce { acc, next -> mergeCounter(acc, next) } })
        }

        // Writes are appended in table order. Entries come before drafts, which applyRestore needs
        // to resolve draft ids.
        val writes = mutableListOf<Write>()
        // Current rows indexed by the table key. The map is mutable so that merges made during
        // this pass are visible to later rows.
        fun old(table: Table) = current.rows.getValue(table).associateBy { key(it, table.key) }.toMutableMap()
        // Keeps the bookmark with the larger updated value. On a tie, the row being added wins.
        fun bookmark(bookmarks: MutableMap<String, Map<String, Any?>>, row: Map<String, Any?>) {
            val bookKey = key(row, Table.BOOKMARKS.key)
            val existing = bookmarks[bookKey]
            // Because the bookmark key has no edition, two editions at the same coordinates cannot
            // both be kept, and the import stops.
            existing?.let { require(it["edition"] == row["edition"]) { "Закладки разных редакций совпали по координатам. Импорт отменён; текущие данные сохранены." } }
            bookmarks[bookKey] = existing?.takeIf { it.number("updated") > row.number("updated") } ?: row
        }
        val oldPositions = old(Table.POSITIONS)
        val oldBookmarks = old(Table.BOOKMARKS)
        // Incoming bookmarks are merged into the current set before positions, because positions
        // may add more bookmarks.
        rows.getValue(Table.BOOKMARKS).forEach { row -> bookmark(oldBookmarks, row) }
        rows.getValue(Table.POSITIONS).forEach { row ->
            val positionKey = key(row, Table.POSITIONS.key); val old = oldPositions[positionKey]
            when {
                // A new reading place is written. An identical one needs no write.
                old == null -> { oldPositions[positionKey] = row; writes += Write(Table.POSITIONS, row) }
                old == row -> Unit
                // A place in another edition does not replace the current one. It is kept as a
                // bookmark instead.
                old["edition"] != row["edition"] -> bookmark(oldBookmarks, row)
                // The newer place wins. Example: current updated 100 at f1, incoming 200 at f2.
                // The incoming place is written and f1 is saved as a bookmark.
                row.number("updated") > old.number("updated") -> {
                    if (key(old, listOf("edition", "fragment", "offset")) != key(row, listOf("edition", "fragment", "offset"))) bookmark(oldBookmarks, old)
                    oldPositions[positionKey] = row; writes += Write(Table.POSITIONS, row)
                }
                else -> if (key(old, listOf("edition", "fragment", "offset")) != key(row, listOf("edition", "fragment", "offset"))) bookmark(oldBookmarks, row)
            }
        }
        // Every bookmark is written back, including current ones that did not change. upsert
        // replaces them with the same values.
        oldBookmarks.values.forEach { writes += Write(Table.BOOKMARKS, it) }
        val oldChoices = old(Table.CHOICES)
        rows.getValue(Table.CHOICES).forEach { row ->
            val old = oldChoices[key(row, Table.CHOICES.key)]
            // A choice already recorded for the same run and sequence must be identical. Only new
            // choices are written.
            if (old != null && key(old, Table.CHOICES.columns) != key(row, Table.CHOICES.columns)) throw IllegalArgumentException("Нельзя перезаписать решение в существующем прохождении")
            if (old == null) writes += Write(Table.CHOICES, row)
        }
        val oldSettings = old(Table.SETTINGS); rows.getValue(Table.SETTINGS).forEach { original ->
            val old = oldSettings[key(original, Table.SETTINGS.key)]; val name = original.string("name")
            // A new setting takes the incoming value. For run-count the larger number wins,
            // run-name texts are merged within 200 characters, and any other existing setting
            // keeps its local value.
            val row = when {
                old == null -> original
                // Example: local "3" and incoming "5" give "5".
                name.startsWith("run-count:") -> original.toMutableMap().apply { put("value", maxOf(old.string("value").toInt(), original.string("value").toInt()).toString()) }
                name.startsWith("run-name:") -> original.toMutableMap().apply { put("value", mergeText(old.string("value"), original.string("value"), 200)) }
                else -> old
            }
            writes += Write(Table.SETTINGS, row)
        }
        val oldShelf = old(Table.SHELF); rows.getValue(Table.SHELF).forEach { original ->
            val old = oldShelf[key(original, Table.SHELF.key)]
            val row = old?.let { local -> original.toMutableMap().apply {
                // Flags combine by maximum, so a book marked on either side stays marked.
                listOf("favorite", "queued", "manual_read").forEach { put(it, maxOf(local.number(it), original.number(it))) }
                put("updated", maxOf(local.number("updated"), original.number("updated")))
            } } ?: original
            writes += Write(Table.SHELF, row)
        }
        // entriesById maps each quote id from the backup to its merged row. Drafts use it to find
        // their quote.
        val oldEntries = old(Table.ENTRIES); val entriesById = linkedMapOf<Long, Map<String, Any?>>()
        rows.getValue(Table.ENTRIES).forEach { row ->
            val old = oldEntries[key(row, Table.ENTRIES.key)]
            // Matching coordinates must carry the same quote text.
            if (old != null && old["quote"] != row["quote"]) throw IllegalArgumentException("Разный текст цитат по одним координатам. Импорт отменён.")
            // Notes are merged and the later updated value is kept. All other fields come from the
            // backup.
            val merged = old?.let { local -> row.toMutableMap().apply { put("note", mergeText(local.string("note"), row.string("note"))); put("updated", maxOf(local.number("updated"), row.number("updated"))) } } ?: row
            entriesById[row.number("id")] = merged; writes += Write(Table.ENTRIES, merged)
        }
        val oldDrafts = old(Table.DRAFTS); rows.getValue(Table.DRAFTS).forEach { original ->
            val rawDraft = original.string("draft_key"); val mappedKey = if (rawDraft.startsWith("entry:")) {
                // getValue cannot fail, because parse required every "entry:" draft to reference a
                // quote in the backup. The local id is used when that quote already exists.
                oldEntries[key(entriesById.getValue(rawDraft.substringAfter(':').toLong()), Table.ENTRIES.key)]?.let { "entry:" + it.number("id") }
            } else rawDraft
            // Объединение здесь только проверяет длину заметки до записи; сама заметка объединяется при восстановлении.
            if (mappedKey != null) oldDrafts[key(mapOf("draft_key" to mappedKey), Table.DRAFTS.key)]?.let { local -> mergeText(local.string("note"), original.string("note")) }
            // The original row is written. applyRestore later remaps its "entry:" key to the final
            // id.
            writes += Write(Table.DRAFTS, original)
        }
        val oldLabels = old(Table.LABELS); rows.getValue(Table.LABELS).forEach { row ->
            writes += Write(Table.LABELS, oldLabels[key(row, Table.LABELS.key)] ?: row)
        }
        // Computed before statistics. applyRestore applies it before the first statistics write,
        // or at the end if there are none.
        val trail = mergeTrail(current.rows.getValue(Table.TRAIL), rows.getValue(Table.TRAIL))
        val oldStats = old(Table.STATISTICS); rows.getValue(Table.STATISTICS).forEach { remote ->
            val local = oldStats[key(remote, Table.STATISTICS.key)]
            val row = local?.let { mergeCounter(it, remote) } ?: remote
            writes += Write(Table.STATISTICS, row, localStatistics = remote.string("device_id") == current.source)
        }
        // Сумма времени чтения проверяется на переполнение до записи.
        val merged = current.rows.getValue(Table.STATISTICS).associateBy { it.string("record_id") }.toMutableMap()
        writes.filter { it.table == Table.STATISTICS }.forEach { merged[it.row.string("record_id")] = it.row }
        // Math.addExact throws ArithmeticException if the total active time over all resulting
        // counters overflows a Long.
        merged.values.fold(0L) { sum, row -> Math.addExact(sum, row.number("active_ms")) }

        val catalog = repo.allBooks.map { it.slug }.toSet()
        // Counts distinct books from the coordinate tables. Shelf slugs are not included.
        val unknown = incomingRows.map { it.string("slug") }.distinct().count { it !in catalog }
        // Without renamed runs no quote key changes, so no draft can lose its quote. A draft whose
        // key is that of a saved quote (renamed or not) keeps its binding.
        val savedQuotes by lazy { rows.getValue(Table.ENTRIES).map(::prepareQuoteDraft).toSet() }
        // Counted only when runs were renamed. It covers quote drafts whose key matches no quote
        // in the backup.
        val orphanDrafts = if (runIds.isEmpty()) 0 else rows.getValue(Table.DRAFTS).count {
            it.string("draft_key").startsWith("quote:") && it.string("draft_key") !in savedQuotes
        }
        // counts describes the incoming payload, not the number of writes.
        return Plan(writes, minOf(incoming.since, current.since), runIds.size, unknown, orphanDrafts, incoming.rows.mapValues { it.value.size }, trail)
    }
    /**
     * Builds a quote draft key from the seven quote coordinates, joined by newlines.
     */
    private fun prepareQuoteDraft(row: Map<String, Any?>) = "quote:" + cloudId(
        listOf(row["slug"], row["mode"], row["edition"], row["run"], row["fragment"], row["start"], row["end"]).joinToString("\n"),
    )

    /**
     * For each run (slug, mode, edition, run), merges the local and incoming trails. Each adjacent
     * pair on either side becomes an ordering constraint, and the fragments are then sorted
     * topologically.
     */
    private fun mergeTrail(before: List<Map<String, Any?>>, incoming: List<Map<String, Any?>>): TrailPlan? {
        val runKey = listOf("slug", "mode", "edition", "run")
        val currentByRun = before.groupBy { key(it, runKey) }
        val incomingByRun = incoming.groupBy { key(it, runKey) }
        val mergedByRun = linkedMapOf<String, List<Map<String, Any?>>>()
        (currentByRun.keys + incomingByRun.keys).forEach { group ->
            val localRun = currentByRun[group].orEmpty().sortedBy { it.number("sequence") }
            val incomingRun = incomingByRun[group].orEmpty().sortedBy { it.number("sequence") }
            // A fragment appearing on both sides is represented once. Local rows come first, so
            // the local row is the one kept.
            val parts = (localRun + incomingRun).distinctBy { it.string("fragment") }
            val byFragment = parts.associateBy { it.string("fragment") }
            // Position of first appearance, with local fragments first. It breaks ties when
            // several fragments are free to come next.
            val order = parts.mapIndexed { index, row -> row.string("fragment") to index }.toMap()
            val edges = parts.associate { it.string("fragment") to linkedSetOf<String>() }
            val indegree = parts.associate { it.string("fragment") to 0 }.toMutableMap()
            fun addEdge(from: String, to: String) {
                // A repeated edge does not raise the in-degree twice.
                if (edges.getValue(from).add(to)) indegree[to] = indegree.getValue(to) + 1
            }
            localRun.zipWithNext().forEach { (a, b) -> addEdge(a.string("fragment"), b.string("fragment")) }
            incomingRun.zipWithNext().forEach { (a, b) -> addEdge(a.string("fragment"), b.string("fragment")) }

            // Always takes the free fragment that appeared earliest. For example, local a,b and
            // incoming a,c give a,b,c.
            val queue = PriorityQueue(compareBy<String> { order.getValue(it) })
            indegree.filterValues { it == 0 }.keys.forEach(queue::add)
            val ordered = mutableListOf<Map<String, Any?>>()
            while (queue.isNotEmpty()) {
                val fragment = queue.remove()
                ordered += byFragment.getValue(fragment)
                edges.getValue(fragment).forEach { next ->
                    val inDegree = indegree.getValue(next) - 1; indegree[next] = inDegree
                    if (inDegree == 0) queue.add(next)
                }
            }
            // A cycle leaves fragments unsorted. For example, local a,b and incoming b,a make the
            // import fail.
            require(ordered.size == parts.size) {
                "Порядок посещённых фрагментов в копии противоречит текущей истории. Импорт отменён без изменения библиотеки."
            }
            // Прохождение попадает в план только при изменении порядка фрагментов.
            if (ordered.map { it.string("fragment") } != localRun.map { it.string("fragment") }) mergedByRun[group] = ordered
        }
        // Nothing is written when no run's order changed.
        if (mergedByRun.isEmpty()) return null
        val rows = mutableListOf<Map<String, Any?>>()
        val replaced = HashSet<String>()
        // Unchanged runs keep their rows in place. A merged run is inserted at the position of its
        // first current row.
        before.forEach { row ->
            val group = key(row, runKey)
            val mergedRun = mergedByRun[group]
            if (mergedRun == null) rows += row
            else if (replaced.add(group)) rows += mergedRun
        }
        // Runs that exist only in the backup are appended at the end.
        mergedByRun.forEach { (group, run) -> if (replaced.add(group)) rows += run }
        if (rows.map { key(it, Table.TRAIL.key) } == before.map { key(it, Table.TRAIL.key) }) return null
        // Highest sequence currently in use, or 0 for an empty trail.
        val base = before.maxOfOrNull { it.number("sequence") } ?: 0L
        // Проверка переполнения временных номеров, которые назначит applyTrail.
        Math.addExact(base, rows.size.toLong() + before.size + 1L)
        // The new trail is numbered consecutively from 1 across all runs.
        return TrailPlan(before, rows.mapIndexed { index, row -> row.toMutableMap().apply { put("sequence", index + 1L) } })
    }

    /**
     * Renumbers in two passes. For example, current sequences 5 and 6 with three final rows give
     * temporaryBase 6+4 = 10. The current rows move to 10 and 11 first, so the final values 1 to 3
     * never meet a value still held by another row.
     */
    private fun applyTrail(db: SQLiteDatabase, plan: TrailPlan?) {
        plan ?: return
        val originalKeys = plan.before.map { key(it, Table.TRAIL.key) }.toSet()
        val base = plan.before.maxOfOrNull { it.number("sequence") } ?: 0L
        val temporaryBase = Math.addExact(base, plan.after.size.toLong() + 1L)
        // Every current row is renumbered. update throws unless exactly one row matches its key.
        plan.before.forEachIndexed { index, row -> update(db, Table.TRAIL.sql, mapOf("sequence" to temporaryBase + index), Table.TRAIL.key.where(), Table.TRAIL.key.map { row[it].toString() }.toTypedArray()) }
        plan.after.forEach { row ->
            if (key(row, Table.TRAIL.key) in originalKeys) update(db, Table.TRAIL.sql, mapOf("sequence" to row["sequence"]), Table.TRAIL.key.where(), Table.TRAIL.key.map { row[it].toString() }.toTypedArray())
            else insert(db, Table.TRAIL.sql, row)
        }
    }

    /**
     * Returns old when both texts are equal or incoming is empty, and returns incoming when old is
     * empty.
     */
    private fun mergeText(old: String, incoming: String, limit: Int = 20_000): String {
        if (old == incoming || incoming.isEmpty()) return old
        if (old.isEmpty()) return incoming
        // Splits both notes into pieces, drops repeated pieces and joins them. Example: old "A"
        // and incoming "A" SEP "B" give "A" SEP "B".
        return (old.split(MERGE_SEPARATOR) + incoming.split(MERGE_SEPARATOR)).distinct().joinToString(MERGE_SEPARATOR).also {
            require(it.length <= limit) { "Объединённая заметка превышает $limit знаков. Импорт отменён без изменения библиотеки." }
        }
    }

    /**
     * Both rows must describe the same device and run. Otherwise the identical record_id is
     * treated as a collision.
     */
    private fun mergeCounter(old: Map<String, Any?>, row: Map<String, Any?>): MutableMap<String, Any?> {
        require(key(old, listOf("device_id", "slug", "mode", "edition", "run")) == key(row, listOf("device_id", "slug", "mode", "edition", "run"))) {
            "Коллизия счётчика статистики"
        }
        return row.toMutableMap().apply {
            // Uses the maximum instead of the sum, so importing the same counter twice does not
            // add its time again.
            put("active_ms", maxOf(old.number("active_ms"), row.number("active_ms")))
            put("started_at", minOf(old.number("started_at"), row.number("started_at")))
            put("last_read_at", maxOf(old.number("last_read_at"), row.number("last_read_at")))
            // Keeps the earliest non-null completion time, or null if neither side is completed.
            put("completed_at", listOf(old["completed_at"] as? Number, row["completed_at"] as? Number).filterNotNull().map(Number::toLong).minOrNull())
            // The old ending wins when present. All other fields come from row.
            put("ending_id", old["ending_id"] ?: row["ending_id"])
        }
    }

    /**
     * Both preview and restore use this text. The figures come from the plan's incoming counts and
     * the rename, unknown-book and orphan-draft totals.
     */
    private fun describe(plan: Plan, restored: Boolean): String = buildString {
        append(if (restored) "Библиотека восстановлена. " else "В копии: ")
        val counts = plan.counts
        append("мест чтения — ${counts[Table.POSITIONS]}, закладок — ${counts[Table.BOOKMARKS]}, цитат и заметок — ${counts[Table.ENTRIES]}, черновиков — ${counts[Table.DRAFTS]}, записей списков — ${counts[Table.SHELF]}, счётчиков прогресса — ${counts[Table.STATISTICS]}.")
        append(" Более новые места сохранены; повторный импорт не прибавляет время повторно.")
        if (plan.forks > 0) append(" Различающиеся прохождения сохранены отдельно: ${plan.forks}.")
        if (plan.forks > 0) append(" Время общего префикса не разделяется между ветками: счётчик устройства объединён по максимуму, финалы сохранены отдельно без повторного добавления времени.")
        if (plan.unknown > 0) append(" Книги вне текущего каталога сохранены: ${plan.unknown}; открыть их можно после возвращения нужной редакции.")
        if (plan.orphanDrafts > 0) append(" Черновики без сохранённой цитаты перенесены с исходной привязкой: ${plan.orphanDrafts}; при разделении прохождений новая привязка для них неизвестна.")
    }

    /**
     * Every Number is stored as a Long. Any other value type is refused.
     */
    private fun ContentValues.put(row: Map<String, Any?>) = row.forEach { (key, value) ->
        when (value) { null -> putNull(key); is String -> put(key, value); is Number -> put(key, value.toLong()); else -> error("Неверный тип записи") }
    }
    /**
     * A conflict aborts the insert. A -1 result then raises an error inside the transaction.
     */
    private fun insert(db: SQLiteDatabase, table: String, row: Map<String, Any?>, ignore: Boolean = false) =
        db.insertWithOnConflict(table, null, ContentValues().apply { put(row) }, if (ignore) SQLiteDatabase.CONFLICT_IGNORE else SQLiteDatabase.CONFLICT_ABORT)
            .also { if (!ignore && it == -1L) error("Не удалось восстановить запись") }
    private fun upsert(db: SQLiteDatabase, table: String, row: Map<String, Any?>) {
        // CONFLICT_REPLACE removes any row that conflicts on a unique constraint before inserting
        // the new one.
        check(db.insertWithOnConflict(table, null, ContentValues().apply { put(row) }, SQLiteDatabase.CONFLICT_REPLACE) != -1L) { "Не удалось восстановить запись" }
    }
    private fun update(db: SQLiteDatabase, table: String, row: Map<String, Any?>, where: String, args: Array<String>) {
        // Exactly one row must change. Zero or several affected rows abort the restore.
        check(db.update(table, ContentValues().apply { put(row) }, where, args) == 1) { "Не удалось обновить запись" }
    }
}
