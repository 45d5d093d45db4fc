/*
 * Checks a freshly fetched catalog against the stored library and either throws
 * IllegalArgumentException with a user-facing message, leaving the stored library as it is, or
 * returns a merged copy. prepare validates the item arrays through cards and every text manifest
 * through validateManifest. It uses sameLayout to make sure an unchanged edition keeps its chunk
 * layout. All checks run before the merged object is built, and previous is only read and copied,
 * never modified.
 */
package ru.daltalio.reader

import org.json.JSONArray
import org.json.JSONObject

object CatalogFeedPolicy {
    /**
     * A slug starts with a lowercase letter or digit, followed by at most 160 lowercase letters,
     * digits, underscores or hyphens.
     */
    private val slugPattern = Regex("[a-z0-9][a-z0-9_-]{0,160}")
    /**
     * Exactly 64 lowercase hex characters; the same format is required for both an edition and a
     * chunk hash.
     */
    private val digestPattern = Regex("[a-f0-9]{64}")

    fun validSlug(slug: String) = slug.matches(slugPattern)
    fun validEdition(edition: String) = edition.matches(digestPattern)

    fun validateManifest(slug: String, manifest: JSONObject) {
        require(validSlug(slug) && validEdition(manifest.getString("edition"))) {
            "Некорректная редакция произведения"
        }
        val chunks = manifest.getJSONArray("chunks")
        // Both the chunk count and the declared length must be positive, and the length must fit
        // in an Int.
        require(chunks.length() > 0 && manifest.getLong("length") in 1L..Int.MAX_VALUE.toLong())
        var expectedStart = 0L
        // Chunks must be listed in index order and must tile the text without gaps or overlap. For
        // example, lengths 100 and 50 require starts 0 and 100 and a declared length of 150.
        chunks.objects().forEachIndexed { expectedIndex, chunk ->
            require(
                chunk.getInt("index") == expectedIndex &&
                    chunk.getLong("start") == expectedStart &&
                    chunk.getLong("length") in 1L..Int.MAX_VALUE.toLong() &&
                    digestPattern.matches(chunk.getString("hash"))
            )
            expectedStart += chunk.getLong("length")
            // Keeps the running total within Int range, because layoutOf later reads start and
            // length as Int.
            require(expectedStart <= Int.MAX_VALUE)
        }
        if (expectedStart != manifest.getLong("length")) {
            throw IllegalArgumentException("Сайт передал не все фрагменты произведения")
        }
    }

    /**
     * The linked map keeps the site's order, which becomes the order of the output arrays.
     */
    private fun cards(items: JSONArray): Map<String, JSONObject> {
        val result = linkedMapOf<String, JSONObject>()
        for (item in items.objects()) {
            val slug = item.getString("slug")
            if (!validSlug(slug) || item.optString("title").isBlank() || item.isNull("title")) {
                throw IllegalArgumentException("Некорректная карточка произведения")
            }
            // put returns the value it replaced, so a non-null result means the slug appeared
            // twice.
            if (result.put(slug, item) != null) {
                throw IllegalArgumentException("Сайт передал повторяющиеся произведения")
            }
        }
        return result
    }

    fun prepare(
        incoming: JSONObject,
        previous: JSONObject,
        fallback: Boolean
    ): JSONObject {
        val nextCards = cards(incoming.getJSONArray("data"))
        if (nextCards.isEmpty()) {
            throw IllegalArgumentException("Сайт передал пустой каталог. Сохранена предыдущая библиотека.")
        }
        val previousCards = cards(previous.getJSONArray("data"))
        val meta = incoming.optJSONObject("meta")
        // The count and total hints, when present, must equal the number of validated cards.
        if (meta != null && meta.has("count") && meta.getInt("count") != nextCards.size) {
            throw IllegalArgumentException("Сайт передал неполный каталог. Сохранена предыдущая библиотека.")
        }
        if (meta != null && meta.has("total") && meta.getInt("total") != nextCards.size) {
            throw IllegalArgumentException("Сайт передал только часть каталога. Сохранена предыдущая библиотека.")
        }
        if ((meta != null && meta.optBoolean("hasMore")) || (meta != null && meta.optBoolean("has_more"))) {
            throw IllegalArgumentException("Получена только одна страница каталога. Сохранена предыдущая библиотека.")
        }
        // The catalog may grow but never lose an item: every previously stored slug must still be
        // present.
        if (previousCards.keys.any { it !in nextCards }) {
            throw IllegalArgumentException("Сайт передал не все ранее доступные произведения. Сохранена предыдущая библиотека.")
        }
        // When incoming manifests are present they replace the stored set as a whole; otherwise
        // the stored set is kept. Reparsing the text gives an independent copy.
        val manifests = JSONObject((incoming.optJSONObject("manifests") ?: previous.getJSONObject("manifests")).toString())
        // Reused stored manifests are validated again as well.
        manifests.keys().forEach { validateManifest(it, manifests.getJSONObject(it)) }
        previous.getJSONObject("manifests").keys().forEach { slug ->
            val before = previous.getJSONObject("manifests").getJSONObject(slug)
            val after = manifests.optJSONObject(slug)
            // A slug whose edition hash is unchanged must have an identical chunk layout. A new
            // edition may change the layout, and slugs absent from the new set are skipped here.
            if (after != null && after.optString("edition") == before.optString("edition") && !sameLayout(before, after)) {
                throw IllegalArgumentException("Сайт изменил разметку прежней редакции. Сохранена предыдущая библиотека.")
            }
        }
        val previousStories = cards(previous.optJSONArray("searchStories") ?: JSONArray())
        val incomingStories = incoming.optJSONArray("searchStories")?.let(::cards)
        // A stored search story may leave this list only if it now appears as a main catalog card.
        if (incomingStories != null && previousStories.keys.any { it !in incomingStories && it !in nextCards }) {
            throw IllegalArgumentException("Сайт передал неполный список произведений сборников. Сохранена предыдущая библиотека.")
        }
        val nextStories = incomingStories ?: previousStories
        // Only when the site sends manifests: any previously manifested item that is still listed,
        // and not flagged originalAvailable=false, must keep its manifest.
        if (incoming.has("manifests")) {
            previous.getJSONObject("manifests").keys().forEach { slug ->
                val item = nextCards[slug] ?: nextStories[slug]
                if (item != null &&
                    (!item.has("originalAvailable") || item.optBoolean("originalAvailable")) &&
                    !manifests.has(slug)
                ) {
                    throw IllegalArgumentException("Сайт передал не все ранее доступные тексты. Сохранена предыдущая библиотека.")
                }
            }
        }
        if (nextCards.keys.intersect(nextStories.keys).isNotEmpty())
            throw IllegalArgumentException("Произведение одновременно передано как книга и часть сборника")

        // Starts from a copy of the stored library so that top-level keys the site omits survive,
        // with incoming keys overwriting the rest.
        val next = JSONObject(previous.toString())
        incoming.keys().forEach { next.put(it, incoming.get(it)) }
        // Layers the incoming item's fields over the stored entry's fields, so fields the site
        // leaves out are kept.
        fun enrich(source: JSONObject, old: JSONObject?): JSONObject {
            val item = JSONObject(old?.toString() ?: "{}")
            source.keys().forEach { item.put(it, source.get(it)) }
            // A changed interactiveStatus without an accompanying readingMode drops the stored
            // readingMode.
            if (source.has("interactiveStatus") && old != null &&
                source.optString("interactiveStatus") != old.optString("interactiveStatus") &&
                !source.has("readingMode")
            ) {
                item.remove("readingMode")
            }
            // When the site does not say, originalAvailable is derived from whether a manifest
            // exists for the slug.
            if (!source.has("originalAvailable")) {
                item.put("originalAvailable", manifests.has(source.getString("slug")))
            }
            return item
        }
        next.put("data", nextCards.values.map { enrich(it, previousCards[it.getString("slug")]) }.let(::JSONArray))
        next.put("searchStories", nextStories.values.map { enrich(it, previousStories[it.getString("slug")]) }.let(::JSONArray))
        next.put("manifests", manifests)
        next.put("mobileFallback", fallback)
        // Marked complete only for a non-fallback fetch that carried both searchStories and
        // manifests.
        next.put(
            "mobileMetadataComplete",
            !fallback && incoming.has("searchStories") && incoming.has("manifests")
        )
        return next
    }

    /**
     * Turns each chunk into a comparable list so two layouts can be checked with list equality.
     */
    private fun layoutOf(manifest: JSONObject): List<List<Any?>> =
        manifest.getJSONArray("chunks").objects().map { chunk ->
            listOf(
                chunk.getInt("index"), chunk.getInt("start"),
                chunk.getInt("length"), chunk.getString("hash")
            )
        }

    private fun sameLayout(a: JSONObject, b: JSONObject): Boolean =
        a.getInt("length") == b.getInt("length") && layoutOf(a) == layoutOf(b)
}
