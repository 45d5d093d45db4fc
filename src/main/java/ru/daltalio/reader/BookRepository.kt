/*
 * Keeps the reader's catalog, manifests and original texts in step between bundled assets, files
 * under filesDir and the server. Book lists start from the bundled assets and are replaced by the
 * stored feed at construction or by a server feed in refreshCatalog; both lists are parsed before
 * anything is written or published. Every manifest received is validated and added to an archive
 * keyed by slug and edition, so manifest() can still resolve an older edition, or rebuild one from
 * a completed download. download, loadChunk and chunk pass every fragment through verifyChunk, and
 * all persistent writes go through writeAtomically.
 */
package ru.daltalio.reader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

// Full local reading depends on two independent verifications: manifest.edition names the
// exact server edition and proves the complete text, while each fragment must match both its
// manifest length and SHA-256. A fragment downloaded under one edition therefore cannot be
// reused under another, and one tampered chunk rejects the whole cached edition.
class BookRepository(private val context: Context) {
    /**
     * Null only after a feed declaring complete metadata has been applied; a failed refresh
     * replaces it with the exception message.
     */
    @Volatile
    var catalogSyncWarning: String? = null
        private set
    /**
     * Stays 0 while only bundled assets are applied, because they carry no syncedAt; cover()
     * treats any positive value as a sign that covers may have changed.
     */
    @Volatile
    private var catalogSyncedAt = 0L
    val information by lazy { BookInformationRepository(context) }
    /**
     * For a slug present in both bundled files, associateBy keeps the later entry, so the
     * search-stories entry wins; parseBooks uses these entries as fallbacks for fields a feed
     * omits.
     */
    private val bundledMetadata: Map<String, JSONObject> by lazy {
        (JSONArray(asset("catalog.json")).objects() + JSONArray(asset("search-stories.json")).objects())
            .associateBy { it.getString("slug") }
    }
    /**
     * Active manifests keyed by slug, replaced as a whole by each applied feed; it must be
     * initialised before books, whose parseBooks call reads it to default originalAvailable.
     */
    @Volatile
    private var manifestJson = JSONObject(asset("original-manifests.json"))
    /**
     * A missing or unreadable archive file starts an empty archive; archiveManifestEditions swaps
     * in a fresh copy instead of mutating this one.
     */
    @Volatile
    private var archivedManifests = runCatching {
        JSONObject(File(context.filesDir, "catalog-editions.json").readText())
    }.getOrDefault(JSONObject())
    /**
     * Same shape as a server feed (data, searchStories, manifests) and passed to
     * CatalogFeedPolicy.prepare as the previous feed.
     */
    private var currentCatalogFeed = JSONObject()
        .put("data", JSONArray(asset("catalog.json")))
        .put("searchStories", JSONArray(asset("search-stories.json")))
        .put("manifests", manifestJson)
    @Volatile
    var catalogSyncStatus = "Сохранённый каталог доступен офлайн"
        private set
    /**
     * Declared after manifestJson and bundledMetadata because property initialisers run in order
     * and parseBooks reads both.
     */
    @Volatile
    var books: List<Book> = parseBooks(asset("catalog.json"))
        private set
    @Volatile
    var searchStories: List<Book> = parseBooks(asset("search-stories.json"))
        private set
    val atlas by lazy { JSONObject(asset("atlas.json")) }
    private val portraits by lazy { JSONArray(asset("portraits.json")).objects() }

    /**
     * Runs before bundledShinelEdition below is initialised, so nothing on this path may read it.
     * The two runCatching blocks are separate, so a bundled manifest that fails validation does
     * not stop the stored feed; a missing, invalid or rejected stored feed leaves the bundled
     * state in place.
     */
    init {
        runCatching { archiveManifestEditions(manifestJson) }
        runCatching {
            val stored = JSONObject(File(context.filesDir, "catalog-feed.json").readText())
            stored.optJSONObject("manifests")?.let { archiveManifestEditions(it) }
            applyCatalogFeed(CatalogFeedPolicy.prepare(stored, currentCatalogFeed, stored.optBoolean("mobileFallback")))
        }
    }

    /**
     * Parsed once from the bundled asset; story() returns it without consulting the stories cache.
     */
    val shinel by lazy { ContentParser.world(asset("books/shinel/interactive.json")) }
    /**
     * When the active shinel manifest names this edition, fragments are read from assets and the
     * book counts as available without a download.
     */
    private val bundledShinelEdition = "65c1bc0fc37f82ffba9a9731834f0f08b27ab16e5809ccbb0c67fab7f463cb74"

    /**
     * distinctBy keeps the first occurrence, so a catalog entry wins over a search story with the
     * same slug.
     */
    val allBooks: List<Book> get() = (books + searchStories).distinctBy(Book::slug)

    val catalogUpdatedAt: Long get() = catalogSyncedAt

    /**
     * Returns the first portrait matching portraitKey, id or name, in that order; getString throws
     * JSONException if a later comparison is reached and the author lacks id or name.
     */
    fun portraitInfo(author: JSONObject): JSONObject? =
        portraits.firstOrNull {
            it.optString("key") == author.optString("portraitKey") ||
                    it.getString("key") == author.getString("id") ||
                    it.getString("name") == author.getString("name")
        }

    /**
     * Two-pass decode: the first pass reads only the bounds, then inSampleSize doubles until the
     * longest side fits 1024. Example: 3000×2000 gives 3000, then 1500 at 2, then 750 at 4, so the
     * image is decoded at about 750×500. Any failure, including a path outside portraits/, returns
     * null.
     */
    fun portrait(info: JSONObject): Bitmap? = runCatching {
        val asset = info.getString("asset")
        require(asset.startsWith("portraits/") && !asset.contains(".."))
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.assets.open(asset).use { BitmapFactory.decodeStream(it, null, options) }
        options.inSampleSize = 1
        while (maxOf(options.outWidth, options.outHeight) / options.inSampleSize > 1024) {
            options.inSampleSize *= 2
        }
        options.inJustDecodeBounds = false
        context.assets.open(asset).use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()

    /**
     * One slug that fails the pattern throws and rejects the whole list. When a bundled entry
     * exists, its interactiveStatus is the default even if empty, because optString returns ""
     * rather than null; only slugs without a bundled entry default by source.
     */
    private fun parseBooks(raw: String): List<Book> =
        JSONArray(raw).objects().map {
            val slug = it.getString("slug")
            // One lowercase letter or digit, then up to 160 of those, "_" or "-", giving 1 to 161
            // characters.
            require(Regex("[a-z0-9][a-z0-9_-]{0,160}").matches(slug)) { "Некорректный идентификатор произведения" }
            val bundled = bundledMetadata[slug]
            val defaultStatus = bundled?.optString("interactiveStatus")
                ?: if (it.optString("source") == "classic") "unknown" else "server"
            val interactiveStatus = it.optString("interactiveStatus", defaultStatus)
            val stories = it.optJSONArray("stories") ?: bundled?.optJSONArray("stories")
            // An explicit readingMode wins, with blank or "null" meaning none. Otherwise the
            // bundled mode applies only while the status still equals the bundled status, then the
            // fixed graph case, then "session". Example: no readingMode, status "available",
            // bundled status different → "session".
            val readingMode = when {
                it.has("readingMode") -> it.optString("readingMode")
                    .takeIf { value -> value.isNotBlank() && value != "null" }

                bundled != null && bundled.has("readingMode") &&
                        interactiveStatus == bundled.optString("interactiveStatus") ->
                    bundled.optString("readingMode").takeIf { value ->
                        value.isNotBlank() && value != "null"
                    }

                slug == "skazka-o-tsare-saltane" -> "graph"
                interactiveStatus in listOf("available", "server") -> "session"
                else -> null
            }
            // Arguments are positional. originalAvailable defaults to whether the manifests held
            // at parse time contain the slug, and the interactive flag is true only for "session"
            // or "graph".
            Book(
                slug,
                it.getString("title"),
                it.optString("authorName", "Читальня"),
                it.optString("genre"),
                it.optString("catalogCategory", "world"),
                it.optString("coverImage").takeIf { value -> value != "null" }.orEmpty(),
                it.optString("logline"),
                it.optString("rating", "12+"),
                it.optBoolean("originalAvailable", manifestJson.has(slug)),
                readingMode in listOf("session", "graph"), interactiveStatus,
                it.optString("interactiveNote", bundled?.optString("interactiveNote").orEmpty()),
                readingMode,
                stories?.objects()?.map { story -> story.getString("slug") }.orEmpty(),
                it.optString("parentCollectionTitle", bundled?.optString("parentCollectionTitle").orEmpty())
            )
        }

    fun background(name: String): Bitmap? = runCatching {
        // Only these three asset names are accepted; anything else yields null.
        require(name in listOf("home.webp", "catalog.webp", "atlas.webp"))
        context.assets.open("backgrounds/$name").use { BitmapFactory.decodeStream(it) }
    }.getOrNull()

    /**
     * Only a 404 from the mobile endpoint switches to /api/worlds, and that choice reaches prepare
     * as mobileFallback. Returns the new book count. On any failure the status and warning record
     * it and the exception is rethrown; no field or file is changed before the feed has parsed.
     */
    fun refreshCatalog(session: SiteSession): Int {
        try {
            val response = session.request("/api/mobile/catalog")
            val mobileFallback = response.status == 404
            val activeResponse = if (mobileFallback) session.request("/api/worlds") else response
            if (activeResponse.status != 200) error("Не удалось обновить каталог. Сохранённая библиотека доступна офлайн.")
            return synchronized(this) {
                val feed = CatalogFeedPolicy.prepare(activeResponse.body, currentCatalogFeed, mobileFallback)
                    .put("syncedAt", System.currentTimeMillis())
                // Both lists are parsed first so an invalid feed is rejected before it is stored.
                parseBooks(feed.getJSONArray("data").toString())
                // The results are discarded; these calls exist only to throw on invalid lists.
                parseBooks(feed.getJSONArray("searchStories").toString())
                // Archiving before storing the feed means every edition the saved feed names is
                // already archived; the repeat inside applyCatalogFeed then writes nothing.
                archiveManifestEditions(manifestJson, feed.getJSONObject("manifests"))
                File(context.filesDir, "catalog-feed.json")
                    .writeAtomically(feed.toString().toByteArray(Charsets.UTF_8))
                // Runs inside the same lock as the file write, so two refreshes cannot interleave
                // storing and publishing.
                applyCatalogFeed(feed)
                books.size
            }
        } catch (exception: Exception) {
            catalogSyncStatus = "Не обновлено · сохранённый каталог доступен"
            catalogSyncWarning = exception.message ?: "Не удалось проверить обновление каталога. Попробуйте снова при подключении к сети."
            throw exception
        }
    }

    /**
     * Both lists and the manifests are read before any field is assigned, so a malformed feed
     * leaves the previous state. parseBooks still sees the old manifestJson, so the
     * originalAvailable default comes from the previous manifests; applyManifestAvailability then
     * also requires the slug in the received ones.
     */
    private fun applyCatalogFeed(feed: JSONObject) {
        val storedBooks = parseBooks(feed.getJSONArray("data").toString())
        val receivedManifests = feed.getJSONObject("manifests")
        val storedSearchStories = parseBooks(feed.getJSONArray("searchStories").toString())
        archiveManifestEditions(manifestJson, receivedManifests)
        manifestJson = receivedManifests
        books = storedBooks.map { it.applyManifestAvailability(receivedManifests) }
        searchStories = storedSearchStories.map { it.applyManifestAvailability(receivedManifests) }
        currentCatalogFeed = feed
        catalogSyncedAt = feed.optLong("syncedAt")
        val completeMetadata = feed.optBoolean("mobileMetadataComplete")
        // A feed without mobileMetadataComplete, or with it false, keeps the warning set and adds
        // a note to the status.
        catalogSyncWarning = if (completeMetadata) null else
            "Список книг обновлён. Сведения о частях сборников и альтернативных версиях пока сохранены из предыдущего каталога."
        catalogSyncStatus = "Обновлено · ${CatalogFilters.countLabel(books.size)}" +
                if (catalogSyncWarning == null) "" else " · часть сведений сохранена"
    }

    /**
     * Can only clear original, never set it: a book stays original only if the new manifests also
     * list its slug.
     */
    private fun Book.applyManifestAvailability(manifests: JSONObject) =
        copy(original = original && manifests.has(slug))

    // Retain every edition received, keyed by slug and edition. The active manifest is kept
    // separately in manifestJson.
    private fun archiveManifestEditions(vararg sources: JSONObject) {
        // Works on a copy, so a manifest that fails validation throws before anything is written
        // or published. An edition already archived is never overwritten; the first copy received
        // stays. The file is written and the field swapped only when something new was added.
        val archive = JSONObject(archivedManifests.toString())
        var changed = false
        sources.forEach { source ->
            source.keys().forEach { slug ->
                val received = source.getJSONObject(slug)
                CatalogFeedPolicy.validateManifest(slug, received)
                val bySlug = archive.optJSONObject(slug) ?: JSONObject().also { archive.put(slug, it) }
                val edition = received.getString("edition")
                if (!bySlug.has(edition)) {
                    bySlug.put(edition, JSONObject(received.toString()))
                    changed = true
                }
            }
        }
        if (changed) {
            File(context.filesDir, "catalog-editions.json").writeAtomically(
                archive.toString().toByteArray(Charsets.UTF_8)
            )
            archivedManifests = archive
        }
    }

    /**
     * Order: the bundled shinel world, then a story cached by refreshStory, then the bundled
     * saltane asset; any other slug without a cache throws. Reparsing through JSONObject first
     * rejects a cached file that is not a JSON object.
     */
    fun story(slug: String): StoryWorld = if (slug == "shinel") shinel else {
        val cached = File(context.filesDir, "stories/$slug.json")
        val raw = if (cached.isFile) cached.readText() else when (slug) {
            "skazka-o-tsare-saltane" -> asset("books/$slug/interactive.json")
            else -> error("Подключите серверное дополнение для этой альтернативы")
        }
        ContentParser.world(JSONObject(raw).toString())
    }

    /**
     * Only saltane is accepted. The graph must have its start scene, and every non-null next must
     * name an existing scene; null next is allowed.
     */
    fun refreshStory(slug: String, session: SiteSession): StoryWorld {
        require(slug == "skazka-o-tsare-saltane")
        val response = session.request("/api/mobile/worlds/$slug/story")
        if (response.status != 200) error("Чтение этой альтернативы станет доступно после обновления сервера")
        // Validate the complete graph before replacing the persistent cache.
        val raw = response.body.getJSONObject("data").toString()
        val world = ContentParser.world(raw)
        check(world.scenes.any { it.id == world.start })
        val scenes = world.scenes.map { it.id }.toSet()
        world.scenes.flatMap { it.actions }.forEach { action ->
            action.next?.let { check(it in scenes) }
        }
        // Written only after every check passes, so a broken graph never replaces the previous
        // cache.
        File(context.filesDir, "stories/$slug.json").writeAtomically(raw.toByteArray())
        return world
    }

    /**
     * Tries local storage through chunk first. On failure, which also clears the completion
     * marker, it fetches that one fragment, verifies it and stores it before returning; network or
     * verification errors propagate.
     */
    fun loadChunk(m: OriginalManifest, index: Int): String {
        require(index in m.fragments.indices) { "Фрагмент текста недоступен" }
        return runCatching { chunk(m, index) }.getOrElse {
            val downloaded = String(requestPath("/reader-content/${m.slug}/${m.edition}/$index.json"),
                Charsets.UTF_8)
            verifyChunk(m, index, downloaded).also {
                File(directory(m), "$index.json").writeAtomically(downloaded.toByteArray(Charsets.UTF_8))
            }
        }
    }

    /**
     * An edition that fails validEdition yields null before any lookup. Resolution order: the
     * active manifest, when no edition is asked or it matches; the archived copy of that edition;
     * a rebuild from a complete download. Saved metadata that fails validation also gives null.
     */
    fun manifest(slug: String, edition: String? = null): OriginalManifest? {
        require(CatalogFeedPolicy.validSlug(slug))
        if (edition != null && !CatalogFeedPolicy.validEdition(edition)) return null
        fun archivedManifest(): JSONObject? = archivedManifests.optJSONObject(slug)
            ?.optJSONObject(edition)
        val current = manifestJson.optJSONObject(slug)
            ?.takeIf { edition == null || it.optString("edition") == edition }
        val item = current ?: archivedManifest() ?: edition?.let { recoverCachedManifest(slug, it) } ?: return null
        return runCatching {
            // Invalid saved metadata yields no manifest.
            CatalogFeedPolicy.validateManifest(slug, item)
            val itemEdition = item.getString("edition")
            OriginalManifest(
                slug, itemEdition, item.getInt("length"),
                item.getJSONArray("chunks").objects().map {
                    Fragment(
                        it.getInt("index"), it.getInt("start"), it.getInt("length"),
                        it.getString("hash"), it.optString("label", "Фрагмент ${it.getInt("index") + 1}")
                    )
                }
            )
        }.getOrNull()
    }

    // Rebuilds the manifest of a fully downloaded edition from its stored fragments and
    // checks that their combined SHA-256 matches the edition.
    private fun recoverCachedManifest(slug: String, edition: String): JSONObject? = runCatching {
        // The marker must hold exactly this edition, so an emptied marker written by chunk()
        // blocks recovery.
        val directory = File(context.filesDir, "books/$slug/$edition")
        check(File(directory, "complete").readText() == edition)
        // Only names exactly "<n>.json" count: "007.json" parses to 7 but differs from "7.json"
        // and is dropped, as is the marker file.
        val paths = directory.listFiles()?.mapNotNull { file ->
            val index = file.name.removeSuffix(".json").toIntOrNull()
            index?.takeIf { file.name == "$index.json" }?.let { it to file }
        }?.sortedBy { it.first } ?: error("Missing download")
        check(paths.isNotEmpty())
        val chunks = JSONArray()
        var position = 0
        val digest = MessageDigest.getInstance("SHA-256")
        // Indices must run 0, 1, 2… without gaps, and each start must equal the running position.
        // Example: texts of 100 and 50 characters give starts 0 and 100 and a total length of 150.
        // Length counts UTF-16 characters while the hash covers UTF-8 bytes; addExact turns
        // overflow into an exception, so the result is null.
        paths.forEachIndexed { expectedIndex, (index, file) ->
            check(index == expectedIndex)
            val fragment = JSONObject(file.readText())
            val text = fragment.getString("text")
            check(fragment.getString("edition") == edition && fragment.getInt("index") == index &&
                    fragment.getInt("start") == position && text.isNotEmpty())
            val bytes = text.toByteArray(Charsets.UTF_8)
            chunks.put(
                JSONObject().put("index", index).put("start", position).put("length", text.length)
                    .put("hash", ContentParser.sha256(bytes))
                    .put("label", fragment.optString("label", "Фрагмент ${index + 1}"))
            )
            position = Math.addExact(position, text.length)
            digest.update(bytes)
        }
        // The edition is the lowercase hex SHA-256 of all fragment texts concatenated, so any
        // changed or missing byte rejects the rebuild.
        check(digest.digest().joinToString("") { "%02x".format(it) } == edition)
        JSONObject().put("edition", edition).put("length", position).put("chunks", chunks)
            .also { synchronized(this) { archiveManifestEditions(JSONObject().put(slug, it)) } }
    }.getOrNull()

    private fun directory(manifest: OriginalManifest) = File(context.filesDir, "books/${manifest.slug}/${manifest.edition}")

    /**
     * sizeBytes sums every file under the book folder, including all editions and markers, while
     * the fragment counts refer to the active manifest only. The bundled shinel edition reports
     * all fragments as cached.
     */
    fun downloadInfo(slug: String): DownloadInfo {
        val manifest = manifest(slug)
        val bundledReading = manifest != null && slug == "shinel" && manifest.edition == bundledShinelEdition
        val directory = bookDirectory(slug)
        val sizeBytes = if (directory.isDirectory) directory.walkTopDown().filter { it.isFile }.sumOf { it.length() } else 0L
        val cachedFragments = manifest?.let { value ->
            value.fragments.count { File(directory(value), "${it.index}.json").isFile }
        } ?: 0
        return DownloadInfo(
            slug, sizeBytes, if (bundledReading) manifest!!.fragments.size else cachedFragments,
            manifest?.fragments?.size ?: 0, available(slug), bundledReading
        )
    }

    /**
     * Canonicalising both paths and requiring the result to be a direct child of books confines
     * removeDownload's recursive delete to that one folder.
     */
    private fun bookDirectory(slug: String): File {
        require(Regex("[a-z0-9][a-z0-9_-]{0,160}").matches(slug))
        val root = File(context.filesDir, "books").canonicalFile
        return File(root, slug).canonicalFile.also {
            check(it.parentFile == root) { "Недопустимая папка книги" }
        }
    }

    /**
     * Deletes every stored edition of the book, not only the active one.
     */
    fun removeDownload(slug: String) {
        val directory = bookDirectory(slug)
        if (directory.exists()) check(directory.deleteRecursively()) { "Не удалось удалить загрузку" }
    }

    /**
     * Checks only the marker text and that each fragment file exists; contents are verified later,
     * when chunk reads them.
     */
    fun available(slug: String): Boolean {
        val manifest = manifest(slug) ?: return false
        if (slug == "shinel" && manifest.edition == bundledShinelEdition) return true
        val marker = File(directory(manifest), "complete")
        return marker.exists() && marker.readText() == manifest.edition &&
                manifest.fragments.all { File(directory(manifest), "${it.index}.json").isFile }
    }

    /**
     * Any failure on a downloaded edition overwrites the marker with empty bytes, so available()
     * stays false until a full download rewrites it; the bundled edition never touches the marker.
     */
    fun chunk(m: OriginalManifest, index: Int): String {
        val bundled = m.slug == "shinel" && m.edition == bundledShinelEdition
        return try {
            verifyChunk(
                m, index, if (bundled) {
                    asset("books/shinel/original/$index.json")
                } else {
                    File(directory(m), "$index.json").readText()
                }
            )
        } catch (exception: Exception) {
            if (!bundled) File(directory(m), "complete").writeAtomically(ByteArray(0))
            throw exception
        }
    }

    /**
     * All five conditions must hold: edition, index, start, length in UTF-16 characters, and
     * SHA-256 over the UTF-8 bytes. An index outside the manifest throws before the check.
     */
    private fun verifyChunk(manifest: OriginalManifest, index: Int, raw: String): String {
        val fragment = JSONObject(raw)
        val declared = manifest.fragments[index]
        val text = fragment.getString("text")
        check(fragment.getString("edition") == manifest.edition &&
                fragment.getInt("index") == index && fragment.getInt("start") == declared.start &&
                text.length == declared.length &&
                ContentParser.sha256(text.toByteArray(Charsets.UTF_8)) == declared.hash) {
            "Повреждён фрагмент книги"
        }
        return text
    }

    /**
     * Resumable: stored fragments that still verify are reused, missing or invalid ones are
     * fetched again. Cancellation is checked before each fragment and during each read. progress
     * receives fragment.index + 1 and the total, so three fragments indexed 0 to 2 report 1/3, 2/3
     * and 3/3.
     */
    fun download(
        slug: String, progress: (Int, Int) -> Unit,
        cancelled: () -> Boolean
    ) {
        val manifest = manifest(slug) ?: error("Произведение пока доступно на сайте")
        val directory = directory(manifest)
        check(directory.mkdirs() || directory.isDirectory)
        var offset = 0
        val digest = MessageDigest.getInstance("SHA-256")
        manifest.fragments.forEach { fragment ->
            if (cancelled())
                throw IllegalStateException("Загрузка отменена")
            val file = File(directory, "${fragment.index}.json")
            val downloadedFragment = file.takeIf { it.exists() }?.readText()
                ?.takeIf { runCatching { verifyChunk(manifest, fragment.index, it) }.isSuccess }
            val raw = downloadedFragment ?: String(
                requestPath(
                    "/reader-content/${manifest.slug}/${manifest.edition}/${fragment.index}.json",
                    cancelled
                ),
                Charsets.UTF_8
            ).also {
                // Verified before writing, so a bad response is never stored.
                verifyChunk(manifest, fragment.index, it)
                file.writeAtomically(it.toByteArray(Charsets.UTF_8))
            }
            // Repeats verification on both paths so that text holds the checked content whether it
            // came from disk or the network.
            val text = verifyChunk(manifest, fragment.index, raw)
            // Fragments must be contiguous in manifest order; a gap or overlap stops the download
            // before the marker is written.
            check(fragment.start == offset) { "Нарушен порядок фрагментов" }
            offset += text.length
            digest.update(text.toByteArray(Charsets.UTF_8)); progress(fragment.index + 1, manifest.fragments.size)
        }
        check(offset == manifest.length &&
                digest.digest().joinToString("") { "%02x".format(it) } == manifest.edition) {
            "Не подтверждена целостность полного текста"
        }
        // Written last, only after the total length and the whole-text hash match, which is what
        // available() and recoverCachedManifest rely on.
        File(directory, "complete").writeAtomically(manifest.edition.toByteArray())
    }

    private fun coverCache(book: Book): File {
        // The first 20 hex characters of the cover URL's hash form part of the name, so a changed
        // URL uses a new file.
        val key = "${book.slug}-${ContentParser.sha256(book.cover.toByteArray(Charsets.UTF_8)).take(20)}.webp"
        return File(context.cacheDir, "covers/$key")
    }

    /**
     * The downloaded cover wins; an undecodable cache file falls back to the bundled asset, and a
     * missing asset gives null.
     */
    fun cachedCover(book: Book): Bitmap? {
        val cacheFile = coverCache(book)
        if (cacheFile.isFile) {
            BitmapFactory.decodeFile(cacheFile.absolutePath)?.let { return it }
        }
        return runCatching {
            context.assets.open("covers/${book.slug}.webp").use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }

    /**
     * Without a usable remote URL the local bitmap is returned unchanged. A fetch is attempted
     * only when nothing is cached, the URL differs from the bundled one, or a catalog sync has
     * happened, and only if the cache file is missing or older than 24 hours (86,400,000 ms).
     * Fetch errors are ignored, and only decodable bytes are stored.
     */
    fun cover(book: Book): Bitmap? {
        var cached = cachedCover(book)
        val remoteUrl = CatalogResourceUrl.cover(book.cover) ?: return cached
        val cacheFile = coverCache(book)
        val coverMayHaveChanged = cached == null || book.cover != bundledMetadata[book.slug]?.optString("coverImage") || catalogUpdatedAt > 0L
        if (coverMayHaveChanged && (!cacheFile.isFile || System.currentTimeMillis() - cacheFile.lastModified() > 24 * 60 * 60 * 1000)) {
            runCatching {
                val bytes = requestImage(remoteUrl)
                check(BitmapFactory.decodeByteArray(bytes, 0, bytes.size) != null)
                cacheFile.writeAtomically(bytes)
            }
        }
        if (cacheFile.isFile) {
            BitmapFactory.decodeFile(cacheFile.absolutePath)?.let { cached = it }
        }
        return cached
    }

    private fun asset(path: String) = context.assets.open(path).bufferedReader().use { it.readText() }

    private fun requestPath(path: String, isCancelled: () -> Boolean = { false }): ByteArray {
        // Rejects relative paths, "//" (which would change host) and "..".
        require(path.startsWith("/") && !path.startsWith("//") && !path.contains(".."))
        return requestUrl("${SiteSession.baseUrl}$path", isCancelled)
    }

    private fun requestImage(remoteUrl: String): ByteArray {
        // The URL must equal its own result from CatalogResourceUrl.cover, so only URLs that
        // function accepts unchanged are fetched.
        require(CatalogResourceUrl.cover(remoteUrl) == remoteUrl)
        return requestUrl(remoteUrl)
    }

    private fun requestUrl(url: String, isCancelled: () -> Boolean = { false }): ByteArray {
        if (isCancelled()) throw IllegalStateException("Загрузка отменена")
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 20_000
            // Redirects are not followed, so a 3xx fails the 200 check below.
            instanceFollowRedirects = false
        }
        return try {
            check(connection.responseCode == 200) {
                "Сервер не передал файл. Проверьте подключение и повторите загрузку."
            }
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    check(!isCancelled()) { "Загрузка отменена" }
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before each write, so the buffer never exceeds 12,000,000 bytes.
                    check(output.size() + read <= 12_000_000) { "Файл слишком большой" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        } finally {
            // Runs on success and on every failure, including cancellation and oversize.
            connection.disconnect()
        }
    }

    // Writes through AtomicFile so a partially written file never replaces the previous one.
    private fun File.writeAtomically(bytes: ByteArray) {
        // Creates the parent folders; an existing directory also passes.
        check(parentFile!!.mkdirs() || parentFile!!.isDirectory)
        val atomicFile = AtomicFile(this)
        val output = atomicFile.startWrite()
        try {
            output.write(bytes)
            atomicFile.finishWrite(output)
        } catch (exception: Exception) {
            // Discards the partial temporary write before rethrowing, leaving any previous file
            // intact.
            atomicFile.failWrite(output)
            throw exception
        }
    }
}

/**
 * getJSONObject throws if any element is not an object, so a single bad entry rejects the whole
 * array.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
