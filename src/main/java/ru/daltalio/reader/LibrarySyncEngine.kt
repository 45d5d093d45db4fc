/*
 * Merges a device's personal reading library with the signed-in account on the site, and keeps the
 * two in step. sync() first confirms the site supports every collection, then re-sends any stored
 * batch, pulls remote pages and pushes pending local records. LibraryCloudAdapter holds the
 * library on the device. LibrarySyncJournal tracks per-record versions, pending flags, conflicts,
 * the pull cursor and the unsent batch. journal.capture(adapter.snapshot()) refreshes the journal
 * before and after each phase so it reflects current local state. The public entry points are
 * @Synchronized, so an import, a sync and a conflict resolution on one engine never interleave.
 */
package ru.daltalio.reader

import android.content.Context
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LibrarySyncEngine(
    context: Context,
    private val session: SiteSession,
    private val library: AccountLibrary,
    private val adapter: LibraryCloudAdapter,
) {
    val accountKey: String = library.accountKey
    /**
     * Keys in this store are suffixed with the account key, so each account has its own on/off
     * switch.
     */
    private val preferences = context.getSharedPreferences("library-sync", Context.MODE_PRIVATE)
    private val journal = LibrarySyncJournal(context, accountKey)

    /**
     * Reads false whenever the library is not cloud-eligible, even if the flag was stored earlier.
     * The setter always allows turning sync off but refuses to turn it on for an ineligible
     * library.
     */
    var enabled: Boolean
        get() = library.cloudEligible && preferences.getBoolean("enabled:$accountKey", false)
        set(value) {
            check(!value || library.cloudEligible) { "Сайт должен подтвердить постоянный ID аккаунта" }
            preferences.edit().putBoolean("enabled:$accountKey", value).apply()
        }

    @Synchronized
    fun conflicts(): List<LibraryConflict> = journal.conflicts()

    @Synchronized
    fun importGuestRecords(records: List<CloudRecord>, deviceId: String) {
        // The library must belong to the profile that is signed in now, so guest data cannot be
        // merged into another account.
        check(library.cloudEligible && accountKey == "user:${session.profile()?.accountId}") {
            "Подтвердите нужный аккаунт перед переносом"
        }
        val skippedBookmarks = mutableListOf<CloudRecord>()
        // Builds the merged record for each guest record without writing anything. Writes start
        // only after every bookmark check below has passed, so a failed check leaves both sides
        // untouched.
        val prepared = records.map { guest ->
            adapter.validateRecord(guest)
            if (guest.collection == "statistics") {
                // Statistics are never merged. Each guest run gets a new id from its collection, a
                // legacy device tag and the slug, mode, edition and run fields, so it sits beside
                // the account's runs instead of replacing one.
                val payload = JSONObject(guest.payload!!.toString()).put("deviceId", "legacy-$deviceId")
                return@map guest.copy(
                    id = cloudId(JSONArray(listOf("statistics", "legacy-$deviceId", payload.getString("slug"), payload.getString("mode"), payload.getString("edition"), payload.getString("run"))).toString()),
                    payload = payload,
                )
            }
            // When the account has no record with this id, the guest record is imported as is.
            val accountRecord = adapter.current(guest.collection, guest.id) ?: return@map guest
            when (guest.collection) {
                "positions" -> {
                    val accountBookmark = accountRecord.toBookmark()
                    val guestBookmark = guest.toBookmark()
                    // A position's bookmark id is built from slug, mode, run, fragment and offset,
                    // so two positions at different places yield different bookmarks. Both are
                    // kept so the losing position is still reachable.
                    if (accountBookmark.id != guestBookmark.id ||
                        accountBookmark.payload!!.getString("edition") != guestBookmark.payload!!.getString("edition")
                    ) skippedBookmarks += listOf(accountBookmark, guestBookmark)
                    // Newer "updated" wins. On a tie the account record is kept.
                    if (guest.payload!!.optLong("updated") > accountRecord.payload!!.optLong("updated")) guest else accountRecord
                }
                "shelf" -> guest.copy(
                    payload = JSONObject(guest.payload!!.toString()).apply {
                        // A flag set on either side stays set.
                        listOf("favorite", "queued", "read").forEach {
                            put(it, getBoolean(it) || accountRecord.payload!!.getBoolean(it))
                        }
                        // The merged timestamp is the later of the two, so the merged shelf entry
                        // never looks older than either side.
                        put("updated", maxOf(optLong("updated"), accountRecord.payload!!.optLong("updated")))
                    },
                )
                "notes" -> {
                    val accountNote = accountRecord.payload!!
                    // Starts from the account note's fields; only "note" is replaced.
                    val guestPayload = JSONObject(accountNote.toString())
                    val accountText = accountNote.optString("note")
                    val guestText = guest.payload!!.optString("note")
                    val guestPayloadBlock = "\n\nСохранённая запись телефона:\n$guestText"
                    // An existing guest block means this note was already imported.
                    if (accountText != guestText && guestText.isNotBlank() && !accountText.endsWith(guestPayloadBlock)) {
                        guestPayload.put(
                            "note",
                            accountText.takeIf(String::isNotBlank)?.plus(guestPayloadBlock) ?: guestText,
                        )
                    }
                    // A merged note over 20,000 characters aborts the whole import before any
                    // write.
                    if (guestPayload.optString("note").length > 20_000) {
                        error("Заметки слишком большие для объединения. Гостевые записи сохранены.")
                    }
                    guest.copy(payload = guestPayload)
                }
                else -> if (guest.payload!!.optLong("updated") > accountRecord.payload!!.optLong("updated")) guest else accountRecord
            }
        }

        // Re-validates records rebuilt above, because new ids and payloads were derived from guest
        // data.
        prepared.forEach(adapter::validateRecord)
        val conflictingBookmarks = skippedBookmarks
            .distinctBy { it.id to it.payload!!.getString("edition") }
        // Bookmark ids leave out the edition, so one id can describe places in different editions.
        // All candidate bookmarks, including raw guest ones, are grouped by id. Any group with two
        // editions stops the import.
        val bookmarkRecords = conflictingBookmarks + prepared.filter { it.collection == "bookmarks" } +
            records.filter { it.collection == "bookmarks" }
        bookmarkRecords.groupBy(CloudRecord::id).forEach { (_, sameIdRecords) ->
            check(sameIdRecords.map { it.payload!!.getString("edition") }.distinct().size <= 1) {
                "Две редакции используют одно место закладки. Перенос остановлен; записи телефона и аккаунта сохранены."
            }
        }
        // Each bookmark is also compared with what the account already stores under that id.
        bookmarkRecords.forEach { source ->
            adapter.validateRecord(source)
            val current = adapter.current("bookmarks", source.id)
            check(current == null || current.payload!!.getString("edition") == source.payload!!.getString("edition")) {
                "В аккаунте есть закладка другой редакции на этом месте. Перенос остановлен; гостевые записи сохранены."
            }
        }
        // Keep the bookmarks of both positions.
        conflictingBookmarks.forEach(adapter::apply)
        prepared.forEach { imported ->
            if (imported.collection == "positions") {
                // Reads the account position again at write time. If it differs in place or
                // edition from the imported one, its bookmark is saved before it is overwritten.
                adapter.current(imported.collection, imported.id)?.let { current ->
                    val accountBookmark = current.toBookmark()
                    val guestBookmark = imported.toBookmark()
                    if (accountBookmark.id != guestBookmark.id ||
                        accountBookmark.payload!!.getString("edition") != guestBookmark.payload!!.getString("edition")
                    ) adapter.apply(accountBookmark)
                }
            }
            adapter.apply(imported)
            // Imported statistics keep the journal's known version, or 0 when there is none. They
            // are flagged for upload so the next push sends them.
            if (imported.collection == "statistics") {
                val merged = adapter.current(imported.collection, imported.id) ?: imported
                journal.write(
                    merged.copy(version = journal.record(imported.collection, imported.id)?.first?.version ?: 0L),
                    true,
                )
            }
        }
        // Refreshes the journal so ordinary imported records are picked up from the library's new
        // state.
        journal.capture(adapter.snapshot())
    }

    // Bookmark record derived from a reading position.
    private fun CloudRecord.toBookmark(): CloudRecord {
        // Throws if the position has no payload. JSONObject.get also throws if any of the seven
        // copied fields is missing.
        val payload = requireNotNull(this.payload)
        val bookmark = JSONObject()
        listOf("slug", "mode", "edition", "run", "fragment", "offset", "updated").forEach {
            bookmark.put(it, payload.get(it))
        }
        return CloudRecord(
            "bookmarks",
            cloudId(JSONArray(listOf("bookmarks", bookmark.getString("slug"), bookmark.getString("mode"), bookmark.getString("run"), bookmark.getString("fragment"), bookmark.getInt("offset"))).toString()),
            bookmark,
        )
    }

    private fun response(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        requestId: String? = null,
    ): JSONObject {
        // Every request checks the switch and the account first, so no request is sent for a
        // disabled library or a different signed-in account.
        check(enabled) { "Синхронизация выключена. Данные остаются на телефоне." }
        val profile = session.profile()
        check(profile != null && !profile.accountId.isNullOrBlank() && accountKey == "user:${profile.accountId}") {
            "Войдите в нужный аккаунт перед синхронизацией"
        }

        val answer = session.request(path, method, body, requestId)
        // Any non-2xx response is a failed synchronization transaction, not a valid library.
        if (answer.status !in 200..299) {
            val message = when (answer.status) {
                401, 403 -> "Подтвердите вход. Локальная библиотека сохранена."
                404, 405, 501 -> "Синхронизация ещё не подключена на сайте. Все записи остаются на телефоне."
                409 -> "На другом устройстве появились изменения. Повторите синхронизацию."
                413 -> "Сервер не принял размер пакета. Локальные записи сохранены."
                429 -> "Слишком много запросов. Повторите синхронизацию позже."
                else -> "Не удалось синхронизировать библиотеку. Локальные данные сохранены."
            }
            throw LibrarySyncException(answer.status, message)
        }

        val data = answer.body.optJSONObject("data")
            ?: error("Сайт вернул неподдерживаемый ответ синхронизации")
        // The response must belong to the same account and protocol as the request.
        check(data.optString("accountId") == profile.accountId &&
            data.optString("protocol") == LIBRARY_PROTOCOL) {
            "Сайт вернул данные другого аккаунта или несовместимый протокол"
        }
        // Reads the profile again after the round trip. A sign-out or account switch during the
        // request rejects the answer.
        check(session.profile()?.accountId == profile.accountId) {
            "Аккаунт изменился во время синхронизации. Локальные записи сохранены."
        }
        return data
    }

    private fun capabilities() {
        val array = response("/api/mobile/library/capabilities").getJSONArray("collections")
        val collections = (0 until array.length()).map(array::getString)
        // Extra collections from the site are allowed. A missing collection fails the sync before
        // any data moves.
        if (!collections.toSet().containsAll(LIBRARY_COLLECTIONS)) {
            error("Сайт ещё не поддерживает полную синхронизацию библиотеки")
        }
    }

    private fun pull() {
        // The cursor is stored after each page, so an interrupted pull resumes where it stopped.
        // An empty cursor asks for the start.
        var cursor = journal.value("cursor") ?: ""
        // At most 20 pages of up to 100 records are taken per call. If more remain, the call fails
        // after saving its progress.
        repeat(20) {
            val encodedCursor = URLEncoder.encode(cursor, "UTF-8")
            val page = response("/api/mobile/library/changes?limit=100&cursor=$encodedCursor")
            val changes = page.getJSONArray("changes")
            if (changes.length() > 100) error("Сервер превысил размер страницы синхронизации")
            val records = (0 until changes.length()).map { CloudRecord.parse(changes.getJSONObject(it)) }
            check(records.map { it.collection to it.id }.distinct().size == records.size) {
                "Сайт прислал повторные записи в одной странице"
            }
            records.forEach(adapter::validateRecord)
            // Refresh the journal from the current local state before applying remote records.
            journal.capture(adapter.snapshot())
            records.forEach { remote ->
                val status = journal.record(remote.collection, remote.id)
                // Versions already seen locally are skipped, so re-reading a page is harmless.
                if (status != null && remote.version <= status.first.version) return@forEach
                // A record still flagged for upload that differs from the remote version in
                // deletion or canonical payload becomes a conflict instead of being overwritten.
                // Statistics are exempt.
                if (status?.second == true && remote.collection != "statistics" &&
                    (remote.deleted != status.first.deleted || canonicalJson(remote.payload) != canonicalJson(status.first.payload))
                ) {
                    journal.conflict(status.first, remote)
                    return@forEach
                }
                // The expected local value is null when the journal has no record or marks it
                // deleted. applyIfUnchanged then compares the library against that value.
                val expectedCurrent = status?.first?.takeIf { !it.deleted }
                // Live statistics records are applied without the unchanged check.
                if (remote.collection == "statistics" && !remote.deleted) {
                    adapter.apply(remote)
                    journal.write(remote, false)
                } else if (adapter.applyIfUnchanged(remote, expectedCurrent)) {
                    journal.write(remote, false)
                } else {
                    // Local state changed after the snapshot; keep both sides as a conflict.
                    journal.capture(adapter.snapshot())
                    // If the record has vanished locally, a deleted placeholder with no payload
                    // stands in as the local side.
                    val localAfterRace = journal.record(remote.collection, remote.id)?.first
                        ?: remote.copy(payload = null, deleted = true)
                    journal.conflict(localAfterRace, remote)
                }
            }
            val nextCursor = page.getString("cursor")
            // Caps the cursor at 2,048 characters. While hasMore is true the cursor must change,
            // otherwise the loop would fetch the same page again.
            check(
                nextCursor.length <= 2_048 &&
                    (!page.getBoolean("hasMore") || nextCursor != cursor),
            ) { "Сайт вернул некорректный курсор синхронизации" }
            cursor = nextCursor
            journal.value("cursor", cursor)
            if (!page.getBoolean("hasMore")) return
        }
        error("Получена часть библиотеки. Повторите синхронизацию для продолжения.")
    }

    private fun push() {
        // Records with an unresolved conflict are not uploaded.
        val unresolvedRecords = journal.conflicts()
            .map { it.local.collection to it.local.id }
            .toSet()
        repeat(20) {
            // A stored batch is re-sent unchanged with its original requestId, which is passed to
            // the site as the request id.
            var batch = journal.value("pending")?.let(::JSONObject)
            if (batch == null) {
                val pending = journal.records(true).filterNot {
                    (it.collection to it.id) in unresolvedRecords
                }
                // 4,096 bytes are reserved for the envelope. takeWhile stops at the first record
                // that would go past 512 KiB. If the first pending record alone does not fit,
                // nothing is selected and push returns.
                var chars = 4_096
                // At most 50 records and 512 KiB per batch.
                val selected = pending.take(50).takeWhile {
                    val size = it.json().toString().toByteArray().size
                    if (chars + size > 512 * 1024) false else { chars += size; true }
                }
                // Nothing left to send ends the push normally.
                if (selected.isEmpty()) return
                batch = JSONObject()
                    .put("protocol", LIBRARY_PROTOCOL)
                    .put("accountId", session.profile()!!.accountId)
                    .put("requestId", UUID.randomUUID().toString())
                    .put("changes", JSONArray(selected.map { it.json().put("baseVersion", it.version) }))
                // Retry this exact request after a crash between acceptance and the local journal update.
                journal.value("pending", batch.toString())
            }
            val answer = response("/api/mobile/library/sync", "POST", batch, batch.getString("requestId"))
            val acknowledged = answer.getJSONArray("records")
            val requested = batch.getJSONArray("changes")
            val acceptedRecords = (0 until acknowledged.length()).map {
                CloudRecord.parse(acknowledged.getJSONObject(it))
            }
            val requestedKeys = (0 until requested.length()).map {
                val change = requested.getJSONObject(it)
                change.getString("collection") to change.getString("id")
            }.toSet()
            // The site must acknowledge exactly the sent (collection, id) keys, each with a
            // positive version. Otherwise the stored batch stays for a retry.
            check(
                acceptedRecords.size == requestedKeys.size &&
                    acceptedRecords.map { it.collection to it.id }.toSet() == requestedKeys &&
                    acceptedRecords.all { it.version > 0L },
            ) { "Сайт не подтвердил весь пакет изменений. Повторная отправка сохранена." }
            val applied = (0 until requested.length()).map {
                CloudRecord.parse(requested.getJSONObject(it))
            }
            // Each acknowledgement is checked before any journal write: a higher version than the
            // base, the same deleted flag and the same canonical payload. One bad record therefore
            // leaves the whole batch unconfirmed.
            for (server in acceptedRecords) {
                adapter.validateRecord(server)
                val record = applied.first { it.id == server.id && it.collection == server.collection }
                check(
                    server.version > record.version &&
                        server.deleted == record.deleted &&
                        canonicalJson(server.payload) == canonicalJson(record.payload),
                ) { "Сайт вернул неподтверждённую версию записи. Локальные изменения сохранены." }
            }
            for (server in acceptedRecords) {
                val record = applied.first { it.id == server.id && it.collection == server.collection }
                val status = journal.record(server.collection, server.id)
                // A newer local operation may already have replaced this acknowledged value.
                val localChanged = status != null && (
                    status.first.deleted != record.deleted ||
                        canonicalJson(status.first.payload) != canonicalJson(record.payload)
                )
                // If the local value changed while the batch was in flight, the local value stays
                // flagged with the server's version as its new base. Otherwise the server record
                // is stored unflagged.
                journal.write(
                    if (localChanged) status!!.first.copy(version = server.version) else server,
                    localChanged,
                )
            }
            // Clears the stored batch only after every record is written. The next loop builds a
            // new batch from what is still pending.
            journal.value("pending", null)
        }
        error("Отправлена часть библиотеки. Повторите синхронизацию для продолжения.")
    }

    @Synchronized
    fun sync(): String {
        check(enabled) { "Сначала включите синхронизацию личной библиотеки" }
        capabilities()
        journal.capture(adapter.snapshot())
        // A batch left by an interrupted push goes out first, so the site's answer to it is
        // recorded before anything else is sent.
        if (journal.value("pending") != null) {
            try {
                push()
            } catch (error: LibrarySyncException) {
                // Only 409 is absorbed here. The records stay flagged in the journal, so the pull
                // can turn them into conflicts and later pushes can re-send them.
                if (error.status != 409) throw error
                // The retained batch was rejected as a conflict; drop it and continue with a pull.
                journal.value("pending", null)
            }
            journal.capture(adapter.snapshot())
        }
        // Pull runs before push, so remote changes are merged or turned into conflicts before
        // local changes are uploaded.
        pull()
        journal.capture(adapter.snapshot())
        push()
        journal.capture(adapter.snapshot())
        val conflictCount = journal.conflicts().size
        val pendingCount = journal.records(true).size
        // Conflicts take priority in the message, and any unsent count is appended. A still-stored
        // batch counts as waiting even when no record is flagged.
        return when {
            conflictCount > 0 -> "Изменения получены. Требуют выбора: $conflictCount." +
                if (pendingCount > 0) " Не отправлено записей: $pendingCount." else ""
            pendingCount > 0 || journal.value("pending") != null ->
                "Новые изменения сохранены на телефоне. Ожидают отправки: $pendingCount. Повторите синхронизацию."
            else -> "Библиотека синхронизирована"
        }
    }

    @Synchronized
    fun resolve(conflictId: String, choice: String) {
        val conflict = journal.conflicts().firstOrNull { it.id == conflictId }
            ?: error("Изменение уже обработано")
        when (choice) {
            "local" -> {
                // Keeping the local value but taking the remote version makes the next push build
                // on the site's latest version.
                val resolved = conflict.local.copy(version = conflict.remote.version)
                adapter.apply(resolved)
                journal.write(resolved, choice != "remote")
            }
            "remote" -> {
                adapter.apply(conflict.remote)
                // Written unflagged, since the site already holds this value.
                journal.write(conflict.remote, choice != "remote")
            }
            "merge" -> {
                // Merge is allowed only for notes where neither side is deleted.
                check(conflict.collection == "notes" && !conflict.local.deleted && !conflict.remote.deleted)
                val payload = JSONObject(conflict.local.payload!!.toString())
                val local = payload.optString("note")
                val remote = conflict.remote.payload!!.optString("note")
                // Identical texts are kept once. Otherwise the remote text follows the local one
                // under a header, for example "A", the header, then "B".
                val note = if (local == remote) local else "$local\n\nЗапись с другого устройства:\n$remote"
                if (note.length > 20_000) error("Обе заметки сохранены в конфликте. Выберите вариант; объединённый текст слишком большой.")
                payload.put("note", note).put("updated", System.currentTimeMillis())
                val resolved = conflict.local.copy(payload = payload, version = conflict.remote.version)
                adapter.apply(resolved)
                journal.write(resolved, choice != "remote")
            }
            else -> error("Неизвестный выбор")
        }
        // The conflict is cleared only after the chosen value is applied and written. A throw
        // above leaves the conflict open.
        journal.resolved(conflictId)
    }
}
