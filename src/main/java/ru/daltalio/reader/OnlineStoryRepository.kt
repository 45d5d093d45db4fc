/*
 * Keeps an online story reading session in step with the site: it fetches the current block
 * through SiteSession, checks it in parse, attaches a reading-progress frame and stores it under
 * filesDir/online-reading/<sessionId>/. save writes both current.json and a per-block file named
 * from ContentParser.sha256 of the block key, updates history.json, and copies episode, scene and
 * text hash into ReadingStore settings when a store is given. cached, latest and history read
 * those files back, and the stored hash makes cached reject a block whose text differs. advance
 * and bookmark post to the server, and recoverHistorical rebuilds a past block from the site's
 * history endpoint when no local copy exists.
 */
package ru.daltalio.reader

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * readingStore is optional; without it no metadata is mirrored, cached skips its hash check, and
 * neither episode nor recoverHistorical can fall back to stored settings.
 */
class OnlineStoryRepository(private val context: Context, private val session: SiteSession, private val readingStore: ReadingStore? = null) {
    private val progress = AlternativeReadingProgress(context)
    /**
     * Identifiers must be 1 to 180 ASCII letters, digits, underscores or hyphens, so they can go
     * into URL paths and file names unescaped.
     */
    private fun safe(value: String) = value.matches(Regex("[A-Za-z0-9_-]{1,180}"))
    private fun path(id:String, episode:String, suffix:String) = require(safe(id) && safe(episode)).let { "/api/story_sessions/$id/$suffix?episodeSlug=$episode" }
    /**
     * A null key selects current.json; any other key becomes a hashed file name, so arbitrary
     * block keys never reach the file system directly.
     */
    private fun file(id:String, key:String?=null):File { require(safe(id)); return File(context.filesDir,"online-reading/$id/${key?.let { ContentParser.sha256(it.toByteArray()) } ?: "current"}.json") }

    /**
     * A cached frame is reused only when the stored block has the same action and its textHash
     * equals the hash of the new text; otherwise a fresh frame is built, using the last saved
     * block of the same slug and episode as the previous state.
     */
    private fun withReadingProgress(block: OnlineBlock): OnlineBlock {
        val previous = latest(block.sessionId)?.takeIf { it.slug == block.slug && it.episode == block.episode }
        val cached = cached(block.position())?.takeIf { it.action == block.action }?.readingProgress
            ?.takeIf { it.textHash == ContentParser.sha256(block.text.toByteArray()) }
        return block.copy(readingProgress = cached ?: ReadingProgressFrame.create(
            block.text, progress.window(block), previous?.readingProgress, previous?.key == block.key,
            block.action=="pending_generation", previous?.action == block.action
        ))
    }

    /**
     * Synchronized so that two saves cannot interleave their history read-modify-write.
     */
    @Synchronized internal fun save(block:OnlineBlock):OnlineBlock {
        require(!block.historical) { "Исторический фрагмент не может стать серверным текущим местом" }
        // Read before the files are overwritten, because once the new block is written latest
        // would return it instead.
        val previous = latest(block.sessionId)?.takeIf { it.slug == block.slug && it.episode == block.episode }
        val block = withReadingProgress(block)
        val payload = JSONObject().put("episode", block.episode).put("data", block.raw)
            .put("readingProgress", block.readingProgress?.json()).toString().toByteArray()
        // The same payload goes to current.json and to the per-block file, so latest and cached
        // both see this block.
        for (target in listOf(file(block.sessionId), file(block.sessionId, block.key))) {
            // mkdirs returns false when the folder already exists, so the isDirectory check keeps
            // that case from failing.
            target.parentFile!!.let { check(it.mkdirs() || it.isDirectory) }
            val atomic = AtomicFile(target); val stream=atomic.startWrite()
            // AtomicFile writes to a side file and replaces the target only on finishWrite;
            // failWrite discards the partial write and the error is rethrown.
            try { stream.write(payload); atomic.finishWrite(stream) }
            catch(error:Exception){ atomic.failWrite(stream); throw error }
        }
        val entries = history(block.sessionId).toMutableList()
        // With an empty history, an earlier current block with another key is inserted first with
        // a received time of 0, so previous can still step back to it.
        if (entries.isEmpty() && previous != null && previous.key != block.key)
            entries.add(OnlineHistoryEntry(previous.key, previous.scene, previous.action, null, 0L))
        // An existing entry keeps its received time and choice and only gets the new scene and
        // action; a new key is appended with the current time.
        val index = entries.indexOfFirst { it.key == block.key }
        if (index < 0) entries.add(OnlineHistoryEntry(block.key, block.scene, block.action, null, System.currentTimeMillis()))
        else entries[index] = entries[index].copy(scene=block.scene, action=block.action)
        writeHistory(block.sessionId, entries)
        rememberMetadata(block)
        return block
    }

    /**
     * All three settings are written in one transaction, so a failure leaves none of them changed;
     * locking on the store keeps other users of the same store out meanwhile.
     */
    private fun rememberMetadata(block:OnlineBlock) = readingStore?.let { store->
        synchronized(store) {
            val db = store.writableDatabase; db.beginTransaction()
            try {
                store.setting("online-episode:${block.sessionId}", block.episode, true)
                store.setting("online-scene:${block.sessionId}:${block.key}", block.scene, true)
                store.setting("online-hash:${block.sessionId}:${block.key}", ContentParser.sha256(block.text.toByteArray()), true)
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
    }

    private fun historyFile(id:String) = require(safe(id)).let { File(context.filesDir,"online-reading/$id/history.json") }
    /**
     * A missing file, broken JSON or a missing field yields an empty list rather than an error; a
     * blank stored choice reads back as null.
     */
    fun history(id:String):List<OnlineHistoryEntry> = runCatching {
        val array = JSONArray(historyFile(id).readText())
        (0 until array.length()).map { array.getJSONObject(it).let { o -> OnlineHistoryEntry(o.getString("key"), o.getString("scene"), o.getString("action"), o.optString("choice").takeIf(String::isNotBlank), o.optLong("received", 0)) } }
    }.getOrDefault(emptyList())
    private fun writeHistory(id:String, entries:List<OnlineHistoryEntry>) { val array=JSONArray(); entries.forEach{array.put(JSONObject().put("key",it.key).put("scene",it.scene).put("action",it.action).put("choice",it.choice ?: "").put("received",it.received))}
        val target=historyFile(id); target.parentFile!!.let { check(it.mkdirs() || it.isDirectory) }; val atomic = AtomicFile(target); val stream=atomic.startWrite()
        try { stream.write(array.toString().toByteArray()); atomic.finishWrite(stream) } catch(error:Exception){ atomic.failWrite(stream); throw error } }
    fun historyBlock(position: ReadingPosition, key:String) = cached(position.copy(fragment=key, offset=0))
    /**
     * The block before position.fragment in history order; index 0 (first entry) or -1 (key not
     * found) gives null.
     */
    fun previous(position: ReadingPosition):OnlineBlock? { val entries=history(position.run); val index=entries.indexOfFirst{it.key==position.fragment}; return if(index>0) historyBlock(position, entries[index-1].key) else null }
    /**
     * The range excludes lastIndex, so for three entries index 0 or 1 returns the next entry and
     * index 2 or a missing key returns null.
     */
    fun nextReceived(position: ReadingPosition):OnlineBlock? { val entries=history(position.run); val index=entries.indexOfFirst{it.key==position.fragment}; return if(index in 0 until entries.lastIndex) historyBlock(position, entries[index+1].key) else null }
    /**
     * An option key not found among the block's choices returns without writing; otherwise the
     * chosen label is stored on this block's history entry.
     */
    @Synchronized private fun recordDecision(block: OnlineBlock, optionKey: String) {
        val choice = block.choices.firstOrNull { it.id == optionKey }?.label ?: return
        val entries = history(block.sessionId).map { if (it.key == block.key) it.copy(choice = choice) else it }
        writeHistory(block.sessionId, entries)
    }

    private fun parseCached(raw:JSONObject, expectedSlug:String?=null):OnlineBlock { val parsed=parse(raw.getJSONObject("data"), raw.getString("episode"), expectedSlug, raw.optBoolean("historical", false)); return parsed.copy(readingProgress=ReadingProgressFrame.parse(raw.optJSONObject("readingProgress"), parsed.text)) }
    /**
     * If the store holds a non-empty hash for this run and fragment, the block's text must hash to
     * it; a mismatch, like a missing or unreadable file, makes the result null.
     */
    fun cached(position: ReadingPosition) = runCatching { parseCached(JSONObject(file(position.run, position.fragment).readText()), position.slug).also { block -> readingStore?.setting("online-hash:${position.run}:${position.fragment}","")?.takeIf(String::isNotEmpty)?.let { require(ContentParser.sha256(block.text.toByteArray()) == it) } } }.getOrNull()
    /**
     * Reads current.json without any slug check, so callers compare slug and episode themselves.
     */
    fun latest(id:String)=runCatching{parseCached(JSONObject(file(id).readText()))}.getOrNull()

    /**
     * Any status other than 200 throws OnlineReaderException with a user message chosen by status;
     * the server's error code is attached only if it matches a short identifier pattern, otherwise
     * null.
     */
    private fun data(response:SiteResponse):JSONObject { if(response.status!=200) throw OnlineReaderException(response.status, when(response.status){ 401->"Для этого произведения войдите в аккаунт сайта"; 409->"Состояние истории изменилось. Обновите текущее место"; 403,451->"Сайт ограничил доступ. Проверьте аккаунт и согласия"; 404->"Сохранённое прохождение не найдено на сервере"; else->"Не удалось получить историю. Проверьте сеть и повторите" }, response.body.optString("error").takeIf{Regex("[A-Za-z0-9_:-]{1,120}").matches(it)}); return response.body.getJSONObject("data") }
    /**
     * restart is always sent; a profile is added only for a non-blank name, trimmed and cut to 60
     * characters, and any gender other than "fem" is sent as "masc".
     */
    fun start(slug:String, name:String="", gender:String="masc"):OnlineBlock { require(slug.matches(Regex("[a-z0-9][a-z0-9_-]{0,160}"))); val body=JSONObject().put("restart",true); if(name.isNotBlank()) body.put("entryProfile",JSONObject().put("playerName",name.trim().take(60)).put("playerGender",if(gender=="fem")"fem" else "masc"))
        val url=data(session.request("/api/worlds/$slug/start","POST",body)).getString("readerUrl")
        // Only a reader URL of the form /reader/<session>/episode/<episode> is accepted; its two
        // groups become the session id and episode passed to current.
        val match=Regex("^/reader/([A-Za-z0-9_-]{1,180})/episode/([A-Za-z0-9_-]{1,180})$").matchEntire(url) ?: error("Сайт передал неподдерживаемый адрес чтения")
        return current(match.groupValues[1],match.groupValues[2],slug) }
    /**
     * The check makes sure the server answered for the requested session and not another one.
     */
    private fun fetchCurrent(id:String, episode:String, expectedSlug:String?=null) = parse(data(session.request(path(id,episode,"current"))), episode, expectedSlug).also { check(it.sessionId == id) }
    fun current(id:String, episode:String, expectedSlug:String?=null) = save(fetchCurrent(id, episode, expectedSlug))
    /**
     * The episode comes from the latest block if its slug matches, else from the cached block at
     * this position, else from the stored online-episode setting; the result must pass safe or an
     * error is raised.
     */
    private fun episode(position: ReadingPosition): String {
        require(safe(position.run))
        return ((latest(position.run)?.takeIf { it.slug == position.slug } ?: cached(position))?.episode
            ?: readingStore?.setting("online-episode:${position.run}", ""))
            ?.takeIf(::safe)
            ?: error("Для этого сохранения не сохранился идентификатор эпизода. Место чтения не изменено.")
    }

    /**
     * A local copy is returned as is; otherwise a remote rebuild needs a store holding both a safe
     * scene id and a 64-character lowercase hex hash for this fragment.
     */
    private fun recoverHistorical(position: ReadingPosition, episodeSlug: String): OnlineBlock? {
        cached(position)?.let { return it }
        val store = readingStore ?: return null
        val sceneId = store.setting("online-scene:${position.run}:${position.fragment}", "")
            ?.takeIf(::safe) ?: return null
        val hash = store.setting("online-hash:${position.run}:${position.fragment}", "").orEmpty()
        if (!hash.matches(Regex("[a-f0-9]{64}"))) return null
        val response = session.request("${path(position.run, episodeSlug, "history")}&sceneId=$sceneId")
        // Access statuses go through data so they surface as OnlineReaderException; any other
        // non-200 status just means nothing can be recovered.
        if (response.status in listOf(401, 403, 451)) data(response)
        if (response.status != 200) return null
        return runCatching {
            val payload = data(response)
            val entries = payload.getJSONArray("entries")
            // The server must list this scene among at most 2000 entries and return its fragment
            // with at most 1000 blocks, exactly one of which carries the wanted key.
            require(entries.length() <= 2_000 && entries.objects().any { it.getString("sceneId") == sceneId })
            val fragment = payload.getJSONObject("fragment")
            require(fragment.getString("sceneId") == sceneId)
            val blocks = fragment.getJSONArray("blocks")
            require(blocks.length() <= 1_000)
            val block = blocks.objects().singleOrNull { it.getString("blockKey") == position.fragment }
                ?: return@runCatching null
            val text = block.getString("text")
            require(text.isNotBlank() && text.length <= 1_000_000 && position.offset >= 0 && position.offset <= text.length)
            // The text must hash to the value saved when the block was first read, so only the
            // same text is restored.
            require(ContentParser.sha256(text.toByteArray()) == hash)
            // A session object is built locally in the shape parse expects, with nextAction
            // "history" and no choices, which is the only form parse accepts for a historical
            // block.
            val sessionData = JSONObject()
                .put("sessionId", position.run)
                .put("world", JSONObject().put("slug", position.slug))
                .put("currentScene", JSONObject().put("sceneId", sceneId))
                .put("currentBlock", JSONObject().put("blockKey", position.fragment).put("text", text))
                .put("nextAction", "history")
                .put("choices", JSONArray())
            val parsed = withReadingProgress(parse(sessionData, episodeSlug, position.slug, historical = true))
            // Only the per-block file is written, never current.json, and the record is flagged
            // historical so parseCached restores that flag and save refuses the block.
            val target = file(position.run, position.fragment)
            target.parentFile!!.let { check(it.mkdirs() || it.isDirectory) }
            val serialized = JSONObject().put("episode", episodeSlug).put("data", sessionData)
                .put("readingProgress", parsed.readingProgress?.json()).put("historical", true)
            val atomic = AtomicFile(target); val stream = atomic.startWrite()
            try { stream.write(serialized.toString().toByteArray()); atomic.finishWrite(stream) }
            catch (error: Exception) { atomic.failWrite(stream); throw error }
            rememberMetadata(parsed)
            parsed
        }.getOrNull()
    }

    /**
     * The server's current block gets a progress frame but is not saved, so the local current
     * place stays as it was.
     */
    fun inspect(position: ReadingPosition): OnlineBlock {
        val episode = episode(position)
        val current = withReadingProgress(fetchCurrent(position.run, episode, position.slug))
        // When the reader sits on a block other than the server's current one and has no local
        // copy, recovery runs for its side effect of caching that block; its result is not
        // returned.
        if (current.key != position.fragment && cached(position) == null) recoverHistorical(position, episode)
        return current
    }

    fun refresh(position: ReadingPosition): OnlineBlock = current(position.run, episode(position), position.slug)
    fun advance(block:OnlineBlock, optionKey:String?=null, preserveDeviceAnchor:Boolean=false):OnlineBlock {
        check(!block.historical) { "Исторический фрагмент доступен для чтения. Для продолжения выберите место на сайте." }
        // optionKey must be null exactly when the action is "continue", and when given the action
        // must be "choice" with a matching option; "complete" and "pending_generation" always fail
        // this check.
        check(optionKey == null == (block.action=="continue") && (optionKey == null || block.action=="choice" && block.choices.any{it.id==optionKey}))
        // With preserveDeviceAnchor the server state is fetched but not saved, so a mismatch can
        // be reported without moving the local place.
        val retained = if (preserveDeviceAnchor) withReadingProgress(fetchCurrent(block.sessionId, block.episode, block.slug))
        else current(block.sessionId, block.episode, block.slug)
        // Any difference in key, scene, text or action means the server has moved on; the caller
        // either gets a conflict or the newer saved block.
        if (retained.key != block.key || retained.scene != block.scene || retained.text != block.text || retained.action != block.action) {
            if (preserveDeviceAnchor) throw OnlinePositionConflict(retained); return retained
        }
        val operation = optionKey?.let{ require(safe(it)); "choices/$it/select" } ?: "continue"
        // A name-based UUID from session, block and option makes every retry of the same step send
        // the same idempotency key; for example choosing option a2 on block b7 always yields one
        // fixed key.
        val key = UUID.nameUUIDFromBytes("${block.sessionId}/${block.key}/${optionKey ?: "continue"}".toByteArray()).toString()
        val response = session.request(path(block.sessionId, block.episode, operation), "POST", null, key)
        // On 409 the server position is reloaded and handled the same way as a mismatch before
        // posting.
        if (response.status == 409) {
            val newerServerPosition = if (preserveDeviceAnchor) withReadingProgress(fetchCurrent(block.sessionId, block.episode, block.slug))
                else current(block.sessionId, block.episode, block.slug)
            if (preserveDeviceAnchor) throw OnlinePositionConflict(newerServerPosition)
            return newerServerPosition
        }
        val parsed = parse(data(response), block.episode, block.slug)
        check(parsed.sessionId == block.sessionId)
        val saved = save(parsed)
        // The choice is recorded after save, on the history entry of the block that offered it.
        optionKey?.let { recordDecision(block, it) }
        return saved
    }
    /**
     * The text offset is clamped to the block length, and the scroll ratio is offset divided by
     * length, e.g. offset 50 in 200 characters gives 0.25; any non-200 reply raises an error
     * telling the user the place is kept only on the phone.
     */
    fun bookmark(block: OnlineBlock, offset:Int) { val bookmark=JSONObject().put("scene_node_id",block.scene).put("block_key",block.key).put("text_offset",offset.coerceIn(0,block.text.length)).put("scroll_top",0).put("scroll_ratio",if(block.text.isNotEmpty()) offset.toDouble().coerceAtLeast(0.0)/block.text.length else 0.0); if(session.request(path(block.sessionId,block.episode,"bookmark"),"POST",JSONObject().put("bookmark",bookmark)).status!=200) error("Место сохранено на телефоне; сервер пока недоступен") }

    companion object {
        /**
         * Checks a server session object and turns it into an OnlineBlock; every failed require
         * throws IllegalArgumentException and a missing field throws JSONException.
         */
        fun parse(data:JSONObject, episode:String, expectedSlug:String?=null, historical:Boolean=false):OnlineBlock {
            require(episode.matches(Regex("[A-Za-z0-9_-]{1,180}")))
            // Underscores become hyphens, in the slug and in expectedSlug, before the slug is checked
            // and compared with expectedSlug.
            val slug=data.getJSONObject("world").getString("slug").replace('_', '-'); require(slug.matches(Regex("[a-z0-9][a-z0-9_-]{0,160}")) && (expectedSlug==null || expectedSlug.replace('_', '-')==slug))
            val id=data.getString("sessionId"); require(id.matches(Regex("[A-Za-z0-9_-]{1,180}"))); val block=data.getJSONObject("currentBlock"); val text=block.getString("text"); require(text.length<=1_000_000)
            // A historical block must carry "history"; a live one must carry one of the four known
            // actions.
            val action=data.getString("nextAction"); if (historical) require(action == "history") else require(action in listOf("continue","choice","complete","pending_generation"))
            val choices=data.optJSONArray("choices")?.objects()?.map{OnlineChoice(it.getString("optionKey"),it.getString("label"),it.optString("consequenceHint"))}.orEmpty(); require(action != "choice" || choices.isNotEmpty())
            // A percent outside 0 to 100, or no progress object, becomes null.
            val percent=data.optJSONObject("progress")?.optInt("percent",-1)?.takeIf{it in 0..100}
            val key=block.getString("blockKey"); val scene=data.getJSONObject("currentScene").getString("sceneId")
            // Block keys may be up to 200 characters, while scene ids keep the 180-character
            // limit, and a historical block may not offer choices.
            require(key.matches(Regex("[A-Za-z0-9_-]{1,200}")) && scene.matches(Regex("[A-Za-z0-9_-]{1,180}")) && !(historical && choices.isNotEmpty()))
            return OnlineBlock(id,episode,slug,key,scene,text,action,choices,percent,data,historical=historical)
        }
    }
}
