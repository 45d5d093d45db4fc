/*
 * Classifies each book into a catalog kind (poetry, drama or prose) with a display form and
 * optional genre, then filters, sorts and suggests query corrections over that classification.
 * filter and searchable both call description for every book, so kind, form and genre filters see
 * the same values that search text is built from. sort orders by added time, collator order or a
 * query relevance rank, and breaks ties the same way each time. suggestion reuses filter to check
 * that a search fails, to collect candidate words and to confirm a corrected query.
 */
package ru.daltalio.reader

import java.text.Collator
import java.util.Locale

object CatalogFilters {
    private val poetry = setOf(
        "Стихотворение", "Поэма", "Баллада", "Басня", "Сказка в стихах", "Роман в стихах",
        "Цикл стихотворений", "Сборник стихотворений",
    )
    private val drama = setOf("Пьеса", "Комедия", "Трагедия", "Драма", "Пьеса-сказка")

    fun description(book: Book): CatalogDescription {
        // These three slugs are matched before the genre lookup, so their classification ignores
        // book.genre entirely.
        when (book.slug) {
            "skazka-o-tsare-saltane" -> return CatalogDescription("poetry", "Сказка в стихах")
            "mertvye-dushi" -> return CatalogDescription("prose", "Поэма в прозе")
            "malenkie-tragedii" -> return CatalogDescription("drama", "Сборник пьес")
        }
        return when {
            book.genre in poetry -> CatalogDescription("poetry", book.genre)
            book.genre in drama -> CatalogDescription("drama", book.genre)
            // Detective and fantasy books share one form and keep their original genre in the
            // genre field, so a genre filter can still tell them apart.
            book.genre in setOf("Детектив", "Фэнтези") -> CatalogDescription("prose", "Интерактивная история", book.genre)
            book.genre == "Сатирический роман" -> CatalogDescription("prose", "Роман", "Сатира")
            book.genre == "Сатирическая хроника" -> CatalogDescription("prose", "Хроника", "Сатира")
            book.genre == "Сатирический цикл" -> CatalogDescription("prose", "Цикл произведений", "Сатира")
            book.genre == "Сборник" -> CatalogDescription("prose", "Сборник рассказов и повестей")
            else -> CatalogDescription("prose", book.genre.ifBlank { "Произведение" })
        }
    }

    /**
     * Example: "  Ёлка " becomes "елка", so spellings with ё and е compare equal in filters and
     * ranks.
     */
    fun normalize(value: String): String =
        value.trim()
            .lowercase(Locale.forLanguageTag("ru"))
            .replace('ё', 'е')

    /**
     * Anything that is not a letter or digit separates tokens, so "Пушкин, А.С." gives ["пушкин",
     * "а", "с"].
     */
    fun tokens(value: String): List<String> =
        Regex("[\\p{L}\\p{N}]+").findAll(normalize(value)).map { it.value }.toList()

    /**
     * "all" for kind or section and a blank form or genre mean no constraint, and a blank author
     * passes because every string contains the empty string. Each query token only needs to occur
     * as a substring of the searchable text, not as a whole word.
     */
    fun filter(books: List<Book>, filter: CatalogFilter): List<Book> {
        val queryTokens = tokens(filter.query)
        return books.filter { book ->
            val description = description(book)
            (filter.kind == "all" || description.kind == filter.kind) &&
                (filter.section == "all" || book.category == filter.section) &&
                (filter.form.isBlank() || description.form == filter.form) &&
                (filter.genre.isBlank() || description.genre == filter.genre) &&
                normalize(book.author).contains(normalize(filter.author)) &&
                (
                    queryTokens.isEmpty() ||
                        queryTokens.all { token ->
                            searchable(book).contains(token)
                        }
                    )
        }
    }

    /**
     * The kind label lets a query such as "поэзия" or "драматургия" match books by kind. The text
     * is rebuilt for every token checked in filter.
     */
    private fun searchable(book: Book): String {
        val description = description(book)
        val kindLabel = when (description.kind) {
            "poetry" -> "Поэзия"
            "drama" -> "Пьесы драматургия"
            else -> "Проза"
        }
        return normalize(
            listOf(
                book.title,
                book.author,
                book.genre,
                description.form,
                description.genre.orEmpty(),
                kindLabel,
                book.logline,
                book.rating,
                book.slug,
                book.collectionTitle,
            ).joinToString(" "),
        )
    }

    fun sort(
        books: List<Book>,
        query: String = "",
        order: String = "relevance",
        addedAt: (String) -> Long = { 0L },
    ): List<Book> {
        // Negative timestamps are clamped to 0 and sort together with books the lambda gives no
        // time for; equal times keep input order.
        if (order == "added") return books.sortedByDescending { addedAt(it.slug).coerceAtLeast(0) }
        if (order == "catalog") return books
        // Relevance ranking needs a query, so a blank one leaves the input order unchanged.
        if (order == "relevance" && query.isBlank()) return books
        val collator = Collator.getInstance(Locale.forLanguageTag("ru")).apply {
            // PRIMARY strength ignores case and accent differences when comparing titles and
            // authors.
            strength = Collator.PRIMARY
        }
        val normalizedQuery = normalize(query)
        val queryParts = tokens(query)
        return books.sortedWith { left, right ->
            val primary = when (order) {
                "title" -> collator.compare(left.title, right.title)
                "author" -> collator.compare(left.author, right.author)
                else -> sortRank(normalizedQuery, queryParts, left)
                    .compareTo(sortRank(normalizedQuery, queryParts, right))
            }
            // Equal primary keys fall back to collator title order and then plain slug comparison,
            // so the result does not depend on input order.
            if (primary != 0) primary else collator.compare(left.title, right.title).takeIf { it != 0 } ?: left.slug.compareTo(right.slug)
        }
    }

    // Lower rank means a closer match to the query.
    private fun sortRank(normalizedQuery: String, queryParts: List<String>, book: Book): Int {
        val title = normalize(book.title)
        val author = normalize(book.author)
        return when {
            title == normalizedQuery -> 0
            title.startsWith(normalizedQuery) -> 1
            // If the query has no letter or digit tokens, all() is vacuously true and every book
            // that is not an exact or prefix match gets rank 2.
            queryParts.all { title.contains(it) } -> 2
            author == normalizedQuery -> 3
            queryParts.all { author.contains(it) } -> 4
            // Catches queries whose tokens are split across title and author, such as "онегин
            // пушкин".
            queryParts.all { "$title $author".contains(it) } -> 5
            else -> 6
        }
    }

    fun suggestion(books: List<Book>, filter: CatalogFilter): String? {
        if (filter.query.isBlank() || filter.query.length > 120) return null
        // A suggestion is only offered when the current search finds nothing.
        if (filter(books, filter).isNotEmpty()) return null
        val queryTokens = tokens(filter.query)
        if (queryTokens.isEmpty() || queryTokens.size > 8) return null
        // The other filters stay in force, so the dictionary only holds words from books that
        // could match once the query text is fixed.
        val relaxed = filter(books, filter.copy(query = ""))
        if (relaxed.isEmpty()) return null
        val dictionary = relaxed
            .flatMap { book -> tokens("${book.title} ${book.author}") }
            .distinct()
        var changed = false
        val corrected = queryTokens.map { token ->
            if (token.length < 3 || dictionary.any { it.contains(token) }) return@map token
            // Example: "пушкн" has 5 letters and allows 1 edit, while "онегинн" has 7 and allows
            // 2.
            val maxDistance = if (token.length <= 5) 1 else 2
            val replacement = dictionary
                .asSequence()
                .filter { candidate -> kotlin.math.abs(candidate.length - token.length) <= maxDistance }
                .map { candidate -> candidate to editDistance(token, candidate) }
                .filter { it.second <= maxDistance }
                .sortedWith(compareBy<Pair<String, Int>> { it.second }.thenBy { it.first })
                .firstOrNull()
                ?.first
            // Tokens with no candidate within the allowed distance are kept as typed.
            replacement?.also { changed = true } ?: token
        }.joinToString(" ")
        // Returns null when no token was replaced or the corrected query still matches nothing.
        return corrected.takeIf { changed && filter(books, filter.copy(query = it)).isNotEmpty() }
    }

    /**
     * Levenshtein distance with two rolling rows, where previous[j] is the cost of turning the
     * first i characters of left into the first j of right; "кот" and "кит" give 1.
     */
    private fun editDistance(left: String, right: String): Int {
        var previous = IntArray(right.length + 1) { it }
        left.forEachIndexed { i, leftChar ->
            val current = IntArray(right.length + 1).also { it[0] = i + 1 }
            right.forEachIndexed { j, rightChar ->
                current[j + 1] = minOf(
                    current[j] + 1,
                    previous[j + 1] + 1,
                    previous[j] + if (leftChar == rightChar) 0 else 1,
                )
            }
            previous = current
        }
        // An empty left skips the loop and returns right.length from the initial row.
        return previous[right.length]
    }

    /**
     * Examples: 1 and 21 give "произведение", 3 gives "произведения", 12 and 111 give
     * "произведений"; negative counts have negative remainders and take the last branch.
     */
    fun countLabel(count: Int): String {
        val mod10 = count % 10
        val mod100 = count % 100
        val noun = when {
            mod100 in 11..14 -> "произведений"
            mod10 == 1 -> "произведение"
            mod10 in 2..4 -> "произведения"
            else -> "произведений"
        }
        return "$count $noun"
    }
}
