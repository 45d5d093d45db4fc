/*
 * Records per-run reading time and completions in a local SQLite database, keeps copies of
 * counters received from other devices, and renders a progress screen from their combined totals.
 * ReadingStats turns each position into a validated four-part key of slug, mode, edition and run.
 * addTime and complete write the local runs table, while mergeCounter folds incoming counters into
 * either runs or remote_statistics with max/min rules. summary reads both tables, adds up counters
 * sharing a key, then groups them by book. ProgressScreen loads that summary on the IO dispatcher
 * and lays out sections of ProgressBookRow lines, with readingDuration formatting milliseconds as
 * Russian hours and minutes.
 */
package ru.daltalio.reader

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** SQLite source of reading durations and completions. */
class ReadingStats(
    context: Context,
    databaseName: String = "reading-stats.db",
) : SQLiteOpenHelper(context, databaseName, null, 2) {

    /**
     * Builds the version 2 schema directly. The metadata row stamps when recording began so the
     * screen can say how far back the history goes.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE metadata (name TEXT PRIMARY KEY, value INTEGER NOT NULL)")
        db.execSQL("INSERT INTO metadata VALUES ('recording_started_at', ?)", arrayOf(System.currentTimeMillis()))
        // Column order matters here: entries() reads runs by position, 0 for slug through 8 for
        // ending_id, so new columns must be appended or those indexes changed too.
        db.execSQL("CREATE TABLE runs (slug TEXT NOT NULL, mode TEXT NOT NULL, edition TEXT NOT NULL, run TEXT NOT NULL, active_ms INTEGER NOT NULL DEFAULT 0, started_at INTEGER NOT NULL, last_read_at INTEGER NOT NULL, completed_at INTEGER, ending_id TEXT, PRIMARY KEY(slug,mode,edition,run))")
        createRemoteStatistics(db)
    }

    private fun createRemoteStatistics(db: SQLiteDatabase) {
        // One row per record_id received from another device. From slug onward the columns mirror
        // runs shifted by two, which remoteEntries relies on when reading by index.
        db.execSQL("CREATE TABLE IF NOT EXISTS remote_statistics(record_id TEXT PRIMARY KEY,device_id TEXT NOT NULL,slug TEXT NOT NULL,mode TEXT NOT NULL,edition TEXT NOT NULL,run TEXT NOT NULL,active_ms INTEGER NOT NULL,started_at INTEGER NOT NULL,last_read_at INTEGER NOT NULL,completed_at INTEGER,ending_id TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any target version other than 2, or a starting version outside 1..2, throws
        // IllegalStateException. Coming from version 1, only the remote table is added and
        // existing tables are left as they are.
        if (oldVersion !in 1..<3 || newVersion != 2) error("Unsupported statistics database upgrade")
        if (oldVersion < 2) createRemoteStatistics(db)
    }
    /**
     * Validates a position and returns its key in column order slug, mode, edition, run, throwing
     * IllegalArgumentException on any failed rule. Original mode ignores the run value and always
     * stores "original", so original readings with runs "a" and "b" share one row.
     */
    private fun key(position: ReadingPosition): Array<String> {
        require(position.slug.matches(Regex("[a-z0-9][a-z0-9_-]{0,160}")))
        require(position.mode in listOf("original", "interactive", "online"))
        require(position.edition.isNotBlank() && position.edition.length <= 200)
        require(position.mode == "original" || (position.run.isNotBlank() && position.run.length <= 200))
        return arrayOf(position.slug, position.mode, position.edition, if (position.mode == "original") "original" else position.run)
    }

    /**
     * Inserts a zero-time row stamped with now, or does nothing if the key already exists, so
     * callers can update afterwards without checking. started_at is therefore the time of the
     * first write for that key.
     */
    private fun ensureEntry(db: SQLiteDatabase, key: Array<String>, now: Long) {
        db.insertWithOnConflict("runs", null, ContentValues().apply {
            put("slug", key[0]); put("mode", key[1]); put("edition", key[2]); put("run", key[3])
            put("active_ms", 0L); put("started_at", now); put("last_read_at", now)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    @Synchronized
    fun addTime(position: ReadingPosition, elapsedMillis: Long, now: Long = System.currentTimeMillis()) {
        // 86_400_000 ms is 24 hours; negative or longer intervals throw before anything is
        // written.
        require(elapsedMillis in 0..(86_400_000)) { "Invalid foreground reading interval" }
        require(now > 0)
        // Validation runs before the zero check, so a bad position throws even when there is no
        // time to add.
        val key = key(position)
        if (elapsedMillis == 0L) return
        writableDatabase.apply {
            beginTransaction()
            try {
                ensureEntry(this, key, now)
                // Read and write happen in one transaction. Math.addExact throws
                // ArithmeticException on overflow, which skips setTransactionSuccessful and rolls
                // back the row, including one just inserted. Example: 120000 stored plus 30000
                // elapsed writes 150000.
                val current = rawQuery("SELECT active_ms FROM runs WHERE slug=? AND mode=? AND edition=? AND run=?", key).use {
                    check(it.moveToFirst())
                    it.getLong(0)
                }
                // MAX keeps last_read_at from moving backwards when a call with an earlier now
                // arrives late.
                execSQL("UPDATE runs SET active_ms=?, last_read_at=MAX(last_read_at,?) WHERE slug=? AND mode=? AND edition=? AND run=?",
                    arrayOf(Math.addExact(current, elapsedMillis), now, *key))
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
        // After the database commit, the "last-read-at" preference is raised to now unless it
        // already holds a later value. The lock covers both the read and the write, and apply()
        // persists asynchronously.
        synchronized(reminderPreferences) {
            reminderPreferences.edit().putLong(
                "last-read-at",
                maxOf(reminderPreferences.getLong("last-read-at", 0L), now),
            ).apply()
        }
    }

    @Synchronized
    fun complete(position: ReadingPosition, endingId: String? = null, now: Long = System.currentTimeMillis()): Boolean {
        require(now > 0)
        // An ending id is only accepted for non-original modes and must be non-blank and at most
        // 200 characters.
        require(endingId == null || (position.mode != "original" && endingId.isNotBlank() && endingId.length <= 200))
        val key = key(position)
        writableDatabase.apply {
            beginTransaction()
            try {
                ensureEntry(this, key, now)
                // The completed_at IS NULL condition makes only the first completion stick.
                // Example: completing at 1000 returns true; completing again at 2000 updates no
                // rows, keeps 1000 and the first ending, and returns false.
                val updated = update(
                    "runs",
                    ContentValues().apply { put("completed_at", now); put("ending_id", endingId) },
                    "slug=? AND mode=? AND edition=? AND run=? AND completed_at IS NULL", key,
                )
                setTransactionSuccessful()
                // Returning inside try still runs finally, so the transaction is ended after being
                // marked successful.
                return updated == 1
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Rows come newest-read first, with ties going to the later-inserted rowid. Columns are read
     * by position matching the runs CREATE statement.
     */
    @Synchronized
    fun entries(): List<ReadingStatEntry> = readableDatabase.query(
        "runs", null, null, null, null, null, "last_read_at DESC, rowid DESC"
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(ReadingStatEntry(
                cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getLong(4), cursor.getLong(5), cursor.getLong(6),
                if (cursor.isNull(7)) null else cursor.getLong(7),
                if (cursor.isNull(8)) null else cursor.getString(8),
            ))
        }
    }

    /**
     * Each remote row is returned as its record_id paired with the entry. Index 1, device_id, is
     * not read, and rows are ordered by last_read_at then record_id.
     */
    @Synchronized
    fun remoteEntries(): List<Pair<String, ReadingStatEntry>> = readableDatabase.query(
        "remote_statistics", null, null, null, null, null, "last_read_at DESC,record_id"
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(
        cursor.getString(0) to ReadingStatEntry(
            cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),
            cursor.getLong(6), cursor.getLong(7), cursor.getLong(8),
            if (cursor.isNull(9)) null else cursor.getLong(9),
            if (cursor.isNull(10)) null else cursor.getString(10),
        )
    ) } }

    /** Merge monotone counters while preserving the completed reading of the same key. */
    @Synchronized
    fun mergeCounter(entry: ReadingStatEntry, recordId: String? = null, deviceId: String? = null) {
        // Builds a position from the entry only to reuse key validation; the last two arguments
        // are fixed values.
        val key = key(ReadingPosition(entry.slug, entry.mode, entry.edition, entry.run, "0", 0))
        // For original mode the key collapses run to "original", so this rejects an original entry
        // whose run is anything else.
        require(entry.run == key[3])
        require(entry.activeMillis >= 0 && entry.startedAt > 0 && entry.lastReadAt >= entry.startedAt)
        require(entry.completedAt == null || entry.completedAt >= entry.startedAt)
        require(entry.endingId == null || (entry.mode != "original" && entry.endingId.isNotBlank() && entry.endingId.length <= 200))
        // recordId and deviceId must both be null, which targets local runs, or both be set, which
        // targets remote_statistics. A record id must be 64 lowercase hex characters.
        require((recordId == null) == (deviceId == null))
        require(recordId == null || (recordId.matches(Regex("[a-f0-9]{64}")) && deviceId!!.matches(Regex("[A-Za-z0-9_-]{1,200}"))))
        val table = if (recordId == null) "runs" else "remote_statistics"
        val whereKey = if (recordId == null) key else arrayOf(recordId)
        val whereClause = if (recordId == null) "slug=? AND mode=? AND edition=? AND run=?" else "record_id=?"
        writableDatabase.apply {
            beginTransaction()
            try {
                // If a row exists, its key columns, and for remote rows its device_id, must match
                // the entry. Otherwise check throws and the transaction rolls back, so a record_id
                // reused for a different run is refused.
                val existing = query(table, null, whereClause, whereKey, null, null, null).use {
                    if (it.moveToFirst()) {
                        check(it.text("slug") == entry.slug && it.text("mode") == entry.mode &&
                            it.text("edition") == entry.edition && it.text("run") == entry.run)
                        if (recordId != null) check(it.text("device_id") == deviceId)
                        val completedColumn = it.getColumnIndexOrThrow("completed_at")
                        val endingColumn = it.getColumnIndexOrThrow("ending_id")
                        entry.copy(
                            activeMillis = it.number("active_ms"),
                            startedAt = it.number("started_at"),
                            lastReadAt = it.number("last_read_at"),
                            completedAt = if (it.isNull(completedColumn)) null else it.getLong(completedColumn),
                            endingId = if (it.isNull(endingColumn)) null else it.getString(endingColumn),
                        )
                    } else null
                }
                // Time and last read take the larger value, start and completion the earlier one,
                // and a stored ending wins over an incoming one, so merging the same entry twice
                // changes nothing. Example: stored active 5000 started 100 plus incoming active
                // 8000 started 50 gives active 8000 started 50.
                val merged = ReadingStatEntry(
                    entry.slug, entry.mode, entry.edition, entry.run,
                    maxOf(existing?.activeMillis ?: 0L, entry.activeMillis),
                    minOf(existing?.startedAt ?: entry.startedAt, entry.startedAt),
                    maxOf(existing?.lastReadAt ?: 0L, entry.lastReadAt),
                    listOfNotNull(existing?.completedAt, entry.completedAt).minOrNull(),
                    existing?.endingId ?: entry.endingId,
                )
                // Every column is written, with explicit nulls, because CONFLICT_REPLACE deletes
                // the old row and inserts this one; a column left out would not keep its old
                // value.
                val modified = ContentValues().apply {
                    if (recordId != null) { put("record_id", recordId); put("device_id", deviceId) }
                    put("slug", merged.slug); put("mode", merged.mode); put("edition", merged.edition)
                    put("run", merged.run); put("active_ms", merged.activeMillis)
                    put("started_at", merged.startedAt); put("last_read_at", merged.lastReadAt)
                    merged.completedAt?.let { put("completed_at", it) } ?: putNull("completed_at")
                    merged.endingId?.let { put("ending_id", it) } ?: putNull("ending_id")
                }
                // insertWithOnConflict returns -1 on failure, and check turns that into an
                // exception before the commit.
                check(insertWithOnConflict(table, null, modified, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Looks a column up by name and throws IllegalArgumentException if it is missing.
     */
    private fun Cursor.text(column: String) =
        getString(getColumnIndexOrThrow(column))

    private fun Cursor.number(column: String) =
        getLong(getColumnIndexOrThrow(column))

    /**
     * Returns the number of deleted rows, 0 when no record matches.
     */
    @Synchronized
    fun deleteRemoteCounter(recordId: String): Int = writableDatabase.delete(
        "remote_statistics", "record_id=?", arrayOf(recordId),
    )

    /**
     * Only the entry's key fields are matched; its counters play no part in the delete.
     */
    @Synchronized
    fun deleteLocalCounter(entry: ReadingStatEntry): Int = writableDatabase.delete(
        "runs", "slug=? AND mode=? AND edition=? AND run=?",
        arrayOf(entry.slug, entry.mode, entry.edition, entry.run),
    )

    @Synchronized
    fun summary(): ReadingStatsSummary {
        // Local and remote counters for one key are combined: time is summed, with addExact
        // throwing on overflow. Start takes the earliest, last read the latest, completion the
        // earliest, and the ending the first non-null one with local rows first. Unlike
        // mergeCounter, time adds up: local 600000 plus remote 300000 on one run gives 900000.
        val runs = (entries() + remoteEntries().map { it.second }).groupBy {
            listOf(it.slug, it.mode, it.edition, it.run)
        }.values.map { group -> group.first().copy(
            activeMillis = group.fold(0L) { total, run -> Math.addExact(total, run.activeMillis) },
            startedAt = group.minOf { it.startedAt },
            lastReadAt = group.maxOf { it.lastReadAt },
            completedAt = group.mapNotNull { it.completedAt }.minOrNull(),
            endingId = group.firstNotNullOfOrNull { it.endingId },
        ) }
        // The metadata row is written in onCreate, and check throws if it is absent.
        val recordingStartedAt = readableDatabase.rawQuery(
            "SELECT value FROM metadata WHERE name='recording_started_at'", null
        ).use { cursor ->
            check(cursor.moveToFirst())
            cursor.getLong(0)
        }
        // The start date moves earlier when a run, such as one merged from another device, started
        // before local recording began.
        val start = minOf(recordingStartedAt, runs.minOfOrNull { it.startedAt } ?: recordingStartedAt)
        // Per book, completedAt is the latest completion across runs and completedRuns counts
        // finished non-original runs. endingsReached counts distinct non-null ending ids among
        // those runs: two finished interactive runs both ending "e1" give completedRuns 2 and
        // endingsReached 1.
        val books = runs.groupBy { it.slug }.map { (slug, groupRuns) ->
            BookReadingStat(
                slug = slug,
                activeMillis = groupRuns.sumOf { it.activeMillis },
                lastReadAt = groupRuns.maxOf { it.lastReadAt },
                completedAt = groupRuns.mapNotNull { it.completedAt }.maxOrNull(),
                originalCompleted = groupRuns.any { it.mode == "original" && it.completedAt != null },
                completedRuns = groupRuns.count { it.mode != "original" && it.completedAt != null },
                endingsReached = groupRuns.mapNotNull { it.takeIf { run -> run.completedAt != null && run.mode != "original" }?.endingId }
                    .distinct().size,
            )
        }.sortedByDescending { it.lastReadAt }
        // completedWorks counts books with any finished run, original or not. completedRuns and
        // endingsReached are sums of per-book counts, so one ending id reached in two books counts
        // twice.
        return ReadingStatsSummary(
            recordingStartedAt = start,
            activeMillis = runs.sumOf { it.activeMillis },
            startedWorks = books.size,
            completedWorks = books.count { it.completedAt != null },
            completedOriginals = books.count { it.originalCompleted },
            completedRuns = books.sumOf { it.completedRuns },
            endingsReached = books.sumOf { it.endingsReached },
            books = books,
        )
    }

    /**
     * Private preferences file; addTime locks on this object around its update.
     */
    private val reminderPreferences: SharedPreferences = context.getSharedPreferences("reading-reminders", Context.MODE_PRIVATE)
}

/** The summary the progress screen shows, read off the main thread. */
internal fun loadSummary(stats: ReadingStats): ReadingStatsSummary = stats.summary()

/**
 * Negative values throw. Zero and sub-minute values get their own wording before minutes are
 * computed.
 */
internal fun readingDuration(millis: Long): String {
    require(millis >= 0)
    if (millis == 0L) return "0 мин"
    if (millis < 60_000) return "меньше минуты"
    // Integer division truncates: 3_900_000 ms is 65 minutes, giving "1 ч 5 мин", while 7_200_000
    // ms gives "2 ч" with the minute part dropped.
    val totalMinutes = millis / 60_000
    val hours = totalMinutes / 60
    if (hours == 0L) return "$totalMinutes мин"
    val minutes = totalMinutes % 60
    val minutePart = if (minutes == 0L) "" else " $minutes мин"
    return "$hours ч$minutePart"
}

@Composable
internal fun ProgressScreen(
    repo: BookRepository,
    stats: ReadingStats,
    onBack: () -> Unit,
    onBook: (String) -> Unit,
    personal: PersonalLibraryStore? = null,
) {
    // Slugs the personal library marks as read, recomputed only when the store instance changes. A
    // null store gives an empty set.
    val manualRead = remember(personal) { personal?.entries()?.filter { it.read }?.map { it.slug }?.toSet().orEmpty() }
    var runSummary by remember(stats) { mutableStateOf<ReadingStatsSummary?>(null) }
    var loadFailed by remember(stats) { mutableStateOf(false) }
    // Loads once per stats instance off the main thread. A failure sets the flag, which switches
    // the placeholder from loading text to an error message.
    LaunchedEffect(stats) {
        runCatching { withContext(Dispatchers.IO) { loadSummary(stats) } }
            .onSuccess { runSummary = it }
            .onFailure { loadFailed = true }
    }
    val dateFormat = remember { SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("ru")) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
    ) {
        item {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
            Text("Мой прогресс", style = MaterialTheme.typography.headlineLarge)
            Text(
                "История чтения на этом устройстве",
                Modifier.padding(top = 10.dp, bottom = 28.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Copying the state into a local value lets the null check smart-cast it for the branch
        // below.
        val summary = runSummary
        if (summary == null) {
            item {
                Text(
                    if (loadFailed) {
                        "Не удалось открыть статистику. Сохранённые места чтения остаются в библиотеке."
                    } else {
                        "Открываем историю чтения…"
                    }
                )
            }
        } else {
            // Finished books are ordered by most recent completion; books in progress keep the
            // summary's last-read order.
            val finished = summary.books.filter { it.completedAt != null }.sortedByDescending { it.completedAt }
            val reading = summary.books.filter { it.completedAt == null }
            item {
                Text("Время в читалке", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                Text(
                    readingDuration(summary.activeMillis),
                    Modifier.padding(top = 8.dp, bottom = 20.dp),
                    style = MaterialTheme.typography.headlineMedium,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f)) {
                        // Counts the union of slugs: finished {a,b} with manual {b,c} shows 3, so
                        // manual marks count even without recorded reading.
                        Text(
                            (finished.map { it.slug }.toSet() + manualRead).size.toString(),
                            style = MaterialTheme.typography.headlineMedium,
                        )
                        Text("Произведений завершено", style = MaterialTheme.typography.bodySmall)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(summary.startedWorks.toString(), style = MaterialTheme.typography.headlineMedium)
                        Text("Произведений открыто", style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (summary.completedRuns > 0) {
                    Text(
                        "Завершённых прохождений: ${summary.completedRuns} · достигнуто финалов: ${summary.endingsReached}",
                        modifier = Modifier.padding(top = 18.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                HorizontalDivider(Modifier.padding(vertical = 24.dp))
                Text(
                    "Учитывается время, пока страница книги видна на экране. Завершение отмечается на последней странице или при достижении финала.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Учёт начат ${dateFormat.format(Date(summary.recordingStartedAt))}. Время прежних чтений не добавляется.",
                    Modifier.padding(top = 8.dp, bottom = 24.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (summary.books.isEmpty()) item { Text("История появится после первого открытия книги.") }
            if (finished.isNotEmpty()) {
                item { Text("Завершено", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
                items(finished, key = { "finished:${it.slug}" }) { stat ->
                    ProgressBookRow(stat, repo, dateFormat, onBook)
                }
            }
            // Lists only catalog books, leaving out manual marks already shown as finished. A book
            // still in progress can appear both here and under reading, which is why each section
            // prefixes its item keys.
            val manualOnly = repo.allBooks.filter { it.slug in manualRead && finished.none { completed -> completed.slug == it.slug } }
            if (manualOnly.isNotEmpty()) {
                item { Text("Прочитано: ручная отметка", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
                items(manualOnly, key = { "manual:${it.slug}" }) { book ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onBook(book.slug) }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Cover(book, repo, Modifier.width(48.dp).height(70.dp))
                        Column(Modifier.weight(1f).padding(start = 16.dp)) {
                            Text(book.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            Text("Отмечено прочитанным на этом устройстве", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    HorizontalDivider()
                }
            }
            if (reading.isNotEmpty()) {
                item { Text("Сейчас в чтении", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
                items(reading, key = { "reading:${it.slug}" }) { stat ->
                    ProgressBookRow(stat, repo, dateFormat, onBook)
                }
            }
        }
    }
}

@Composable
internal fun ProgressBookRow(entry: BookReadingStat, repo: BookRepository, date: SimpleDateFormat, onBook: (String) -> Unit) {
    // If the slug is absent from the catalog, the row shows a placeholder title, the slug as its
    // second line and no cover, and it is not clickable.
    val book = repo.allBooks.firstOrNull { it.slug == entry.slug }
    // Joins the available facts, for example "Оригинал завершён · Финалов: 2", giving an empty
    // string when there are none.
    val details = buildList {
        if (entry.originalCompleted) add("Оригинал завершён")
        if (entry.completedRuns > 0) add("Прохождений: ${entry.completedRuns}")
        if (entry.endingsReached > 0) add("Финалов: ${entry.endingsReached}")
    }.joinToString(" · ")
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = book != null) { onBook(entry.slug) }
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (book != null) {
            Cover(book, repo, Modifier.width(48.dp).height(70.dp))
        }
        Column(Modifier.weight(1f).padding(start = if (book != null) 16.dp else 0.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(book?.title ?: "Произведение вне каталога", style = MaterialTheme.typography.titleLarge)
            Text(book?.author ?: entry.slug, style = MaterialTheme.typography.bodySmall)
            if (details.isNotBlank()) {
                Text(details, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
            Text(
                if (entry.activeMillis > 0) "Время в читалке: ${readingDuration(entry.activeMillis)}" else "Время не измерено",
                style = MaterialTheme.typography.bodySmall,
            )
            // A completion date, when present, is shown instead of the last reading date.
            val dateText = if (entry.completedAt != null) {
                "Завершено ${date.format(Date(entry.completedAt))}"
            } else {
                "Последнее чтение: ${date.format(Date(entry.lastReadAt))}"
            }
            Text(dateText, style = MaterialTheme.typography.bodySmall)
        }
    }
    HorizontalDivider()
}
