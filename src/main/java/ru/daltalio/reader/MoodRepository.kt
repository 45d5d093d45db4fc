/*
 * Builds a mood-based reading index from two bundled JSON assets and answers lookup, filtering and
 * recommendation queries against it. Construction reads reviewed entries, alias mappings and
 * per-slug editions, then validates the entries and throws if any rule fails. Slugs are always
 * resolved through the alias table before lookup, so metadata is shared between a title and its
 * aliases. Recommendations run each book through matches, collapse alias duplicates, rotate the
 * result and then favour distinct authors.
 */
package ru.daltalio.reader

import android.content.Context
import org.json.JSONObject

class MoodRepository(context: Context) {
    private val source = JSONObject(context.assets.open("reading-moods.json").bufferedReader().use { it.readText() })
    private val aliases = source.getJSONObject("aliases").let { table -> table.keys().asSequence().associateWith { table.getString(it) } }
    private val bundledEditions = JSONObject(context.assets.open("original-manifests.json").bufferedReader().use { it.readText() })
        .let { manifests -> manifests.keys().asSequence().associateWith { manifests.getJSONObject(it).getString("edition") } }
    /**
     * Entries whose reviewStatus is absent or anything other than "reviewed" are dropped, because
     * optString yields an empty string for a missing key.
     */
    val entries: List<ReadingMoodMetadata> = source.getJSONArray("data").objects()
        .filter { it.optString("reviewStatus") == "reviewed" }
        .map { item ->
            val duration = item.optJSONObject("duration")
            ReadingMoodMetadata(
                slug = item.getString("slug"), canonical = item.getString("canonical"),
                intents = item.stringList("intents").toSet(), tone = item.getString("tone"),
                supportingTones = item.stringList("supportingTones"), themes = item.stringList("themes"),
                difficulty = item.getInt("difficulty"), intensity = item.getInt("intensity"),
                pacing = item.getInt("pacing"), form = item.getString("form"),
                explanation = item.getString("explanation"), cautions = item.stringList("cautions"),
                edition = item.getString("edition"),
                duration = duration?.let { MoodDuration(it.getInt("minimum"), it.getInt("maximum")) },
                source = item.getString("source"), reviewBasis = item.getString("reviewBasis"),
                reviewDate = item.getString("reviewDate")
            )
        }
    /**
     * Declared after entries so that the index is built from the already filtered list.
     */
    private val byCanonical = entries.associateBy { it.canonical }

    /**
     * Any failed require throws IllegalArgumentException from the constructor. Distinct canonicals
     * matter because associateBy would otherwise keep only the last duplicate.
     */
    init {
        require(entries.map { it.canonical }.distinct().size == entries.size)
        require(entries.all { it.intents.isNotEmpty() && it.intents.all { intent -> intents.any { option -> option.id == intent } } && it.difficulty in 1..3 && it.intensity in 1..3 && it.pacing in 1..3 })
        require(entries.all { it.duration?.let { duration -> duration.minimum > 0 && duration.maximum >= duration.minimum } ?: true })
    }

    private fun JSONObject.stringList(key: String): List<String> = getJSONArray(key).let { array -> List(array.length()) { array.getString(it) } }

    /**
     * Resolves only one alias step. An unknown slug maps to itself.
     */
    fun canonical(slug: String): String = aliases[slug] ?: slug

    fun metadata(slug: String): ReadingMoodMetadata? = byCanonical[canonical(slug)]

    /**
     * Counts titles rather than books: an original book and an alias of the same canonical slug
     * add one, not two.
     */
    fun coverage(books: List<Book>): Int = books.filter { it.original && metadata(it.slug) != null }.map { canonical(it.slug) }.distinct().size

    /**
     * A duration applies only to the edition that was reviewed. The stored edition is never null,
     * so a null edition always yields null.
     */
    fun duration(metadata: ReadingMoodMetadata, edition: String?): MoodDuration? = metadata.duration?.takeIf { edition == metadata.edition }

    /**
     * The default edition is looked up by the book's own slug, not its canonical one.
     */
    fun matches(book: Book, intentId: String, filter: MoodFilter = MoodFilter(), edition: String? = bundledEditions[book.slug]): Boolean {
        val metadata = metadata(book.slug) ?: return false
        if (!book.original || intentId !in metadata.intents) return false
        // For "smile", only the lightest entries qualify: intensity must be 1 and there must be no
        // cautions.
        if (intentId == "smile" && (metadata.intensity > 1 || metadata.cautions.isNotEmpty())) return false
        if (filter.excludeHeavy && metadata.intensity == 3) return false
        if (filter.onlyEasy && metadata.difficulty > 1) return false
        if (filter.form != "all" && metadata.form != filter.form) return false
        if (filter.section != "all" && book.category != filter.section) return false
        // An unknown duration fails the limit. For example, maxMinutes 30 against a maximum of 45
        // rejects the book.
        filter.maxMinutes?.let { maximum -> val duration = duration(metadata, edition); if (duration == null || duration.maximum > maximum) return false }
        return true
    }

    fun recommendations(books: List<Book>, intentId: String, filter: MoodFilter = MoodFilter(), variation: Int = 0, editionFor: (String) -> String? = { bundledEditions[it] }, limit: Int = 8): List<MoodRecommendation> {
        if (limit <= 0) return emptyList()
        val eligible = books
            .asSequence()
            .filter { matches(it, intentId, filter, editionFor(it.slug)) }
            .sortedWith(compareBy<Book> { it.slug != canonical(it.slug) }.thenBy { it.slug })
            .distinctBy { canonical(it.slug) }
            .toList()
        if (eligible.isEmpty()) return emptyList()
        // Rotate the list by the variation so repeated requests start from a different book
        val rotated = Math.floorMod(variation, eligible.size).let { eligible.drop(it) + eligible.take(it) }
        // One book per author first, then the remaining books
        val diversity = rotated.distinctBy { it.author }
        // The metadata lookup cannot miss here, since matches returned false for any book without
        // metadata. The limit is applied after authors are interleaved.
        return (diversity + rotated.filterNot { book -> diversity.any { it.slug == book.slug } }).take(limit).map { val metadata = metadata(it.slug)!!; MoodRecommendation(it, metadata, duration(metadata, editionFor(it.slug))) }
    }

    companion object {
        /**
         * Entries' intents must use these ids, which the init block enforces.
         */
        val intents = listOf(
            ReadingIntent("smile", "Улыбнуться и отвлечься", "Игра, мягкий юмор и лёгкие истории."),
            ReadingIntent("love", "Почувствовать любовь", "Нежность, близость и живое чувство."),
            ReadingIntent("quiet", "Найти тишину", "Природа, домашний уют и неспешное чтение."),
            ReadingIntent("inspire", "Вдохновиться", "Надежда, творчество и внутренняя опора."),
            ReadingIntent("homeland", "Почитать о Родине", "Родные места, память и связь с землёй."),
            ReadingIntent("adventure", "Окунуться в приключение", "Движение, тайна и необыкновенные события."),
            ReadingIntent("reflect", "Поразмышлять", "Нравственный выбор и вопросы без простых ответов."),
            ReadingIntent("bittersweet", "Светлая грусть", "Воспоминания и нежная печаль.")
        )
    }
}
