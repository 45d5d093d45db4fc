/*
 * Converts between absolute offsets, percentages and fragment destinations in a manifest, and
 * scans fragments one at a time for text search and heading detection. percent and atAbsolute are
 * the base conversions, and search and sections use both to place every hit or heading. Both scans
 * call the caller's load for each fragment and check for cancellation before and after it. Each
 * scan puts a tail of the previous buffer in front of the next fragment and calls onProgress after
 * every fragment. Fragment lookup assumes manifest.fragments is sorted by start and contiguous.
 */
package ru.daltalio.reader

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** Все операции текста переносятся между фрагментами только виртуальным absolute-offset. */
object ReaderNavigation {
    /**
     * The message at the require in search hard-codes 120, so it has to change together with this
     * value.
     */
    const val MAX_QUERY = 120
    /**
     * search stops as soon as it has exactly this many hits and flags the result as limited.
     */
    const val MAX_RESULTS = 100

    /**
     * Rounds down and clamps absolute to 0..length; the Long multiplication keeps absolute * 100
     * from overflowing Int; e.g. length 250, absolute 99 gives 9900 / 250 = 39.
     */
    fun percent(manifest: OriginalManifest, absolute: Int): Int {
        if (manifest.length <= 0) return 0
        return (absolute.coerceIn(0, manifest.length).toLong() * 100 / manifest.length).toInt()
    }

    /**
     * Clamps to the last character, picks the last fragment starting at or before it, and falls
     * back to the first fragment; e.g. starts 0 and 1000 with absolute 1500 give the second
     * fragment and offset 500.
     */
    fun atAbsolute(manifest: OriginalManifest, absolute: Int): ReaderDestination {
        require(manifest.length > 0 && manifest.fragments.isNotEmpty())
        val target = absolute.coerceIn(0, manifest.length - 1)
        val fragment = manifest.fragments.lastOrNull { it.start <= target } ?: manifest.fragments.first()
        return ReaderDestination(
            fragment = fragment.index,
            offset = (target - fragment.start).coerceIn(0, (fragment.length - 1).coerceAtLeast(0)),
        )
    }

    fun atPercent(manifest: OriginalManifest, percent: Int): ReaderDestination {
        // Throws IllegalArgumentException for a percent outside 0..100 or an empty manifest.
        require(percent in 0..100 && manifest.length > 0 && manifest.fragments.isNotEmpty())
        // 100% points just past the last char of the last fragment, marked lastPage, instead of at
        // the final char.
        if (percent == 100) return manifest.fragments.last().let {
            ReaderDestination(it.index, it.length, lastPage = true)
        }
        // Rounds down in Long, so for length 1000 and 37% the absolute offset is 370.
        val absolute = manifest.length.toLong() * percent / 100
        return atAbsolute(manifest, absolute.toInt())
    }

    /**
     * Clamps to lastIndex and steps off the low half of a surrogate pair; with alignWord it moves
     * back to the word start, then forward past whitespace; e.g. "ab cd" with offset 4 gives 3,
     * and with offset 2 (the space) also gives 3.
     */
    fun readableOffset(text: String, offset: Int, alignWord: Boolean): Int {
        if (text.isEmpty()) return 0
        var target = offset.coerceIn(0, text.lastIndex)
        if (target > 0 && text[target].isLowSurrogate() && text[target - 1].isHighSurrogate()) target--
        if (alignWord) {
            // Bounds the backward scan, so a run of 80 or more non-space characters leaves target
            // up to 80 characters back instead of at the word start.
            val floor = (target - 80).coerceAtLeast(0)
            while (target > floor && !text[target - 1].isWhitespace() && !text[target].isWhitespace()) {
                target--
            }
            while (target < text.lastIndex && text[target].isWhitespace()) target++
        }
        return target
    }

    /** Поиск по фрагментам: хвост длиной needle.length - 1 переносится в следующий фрагмент, чтобы находить совпадения через границу. */
    suspend fun search(
        manifest: OriginalManifest,
        query: String,
        load: suspend (Int) -> String,
        onProgress: suspend (current: Int, total: Int) -> Unit = { _, _ -> },
    ): ReaderSearchResults {
        // ё is replaced by е in both query and text, and indexOf ignores case; the replacement is
        // char-for-char, so indices in searchableBuffer equal indices in buffer.
        val needle = searchable(query.trim())
        require(needle.length in 2..MAX_QUERY) { "Введите от 2 до 120 знаков" }
        val hits = mutableListOf<ReaderSearchHit>()
        var previousTail = ""
        manifest.fragments.forEachIndexed { index, fragment ->
            coroutineContext.ensureActive()
            val text = load(fragment.index)
            coroutineContext.ensureActive()
            val buffer = previousTail + text
            val searchableBuffer = searchable(buffer)
            // Absolute offset of buffer[0], because the tail is the text directly before this
            // fragment.
            val bufferStart = fragment.start - previousTail.length
            var localSearch = 0
            while (localSearch <= searchableBuffer.length - needle.length) {
                val local = searchableBuffer.indexOf(needle, localSearch, ignoreCase = true)
                if (local < 0) break
                val absolute = bufferStart + local
                // Совпадение полностью внутри pseudo-tail уже найдено предыдущим фрагментом.
                if (absolute + needle.length > fragment.start) {
                    // The excerpt takes up to 55 characters before and 110 after the match, is
                    // widened so no surrogate pair is cut, has whitespace runs collapsed and gets
                    // an ellipsis on each trimmed side.
                    val excerptStart = (local - 55).coerceAtLeast(0)
                    val excerptEnd = (local + needle.length + 110).coerceAtMost(buffer.length)
                    val safeStart = if (excerptStart > 0 && buffer[excerptStart].isLowSurrogate() &&
                        buffer[excerptStart - 1].isHighSurrogate()
                    ) excerptStart - 1 else excerptStart
                    val safeEnd = if (excerptEnd < buffer.length && excerptEnd > 0 &&
                        buffer[excerptEnd - 1].isHighSurrogate() && buffer[excerptEnd].isLowSurrogate()
                    ) excerptEnd + 1 else excerptEnd
                    val excerpt = buildString {
                        if (safeStart > 0) append('…')
                        append(buffer.substring(safeStart, safeEnd).replace(spaces, " ").trim())
                        if (safeEnd < buffer.length) append('…')
                    }
                    hits += ReaderSearchHit(atAbsolute(manifest, absolute), excerpt, percent(manifest, absolute))
                    // Returns early, so onProgress is not called for the remaining fragments.
                    if (hits.size == MAX_RESULTS) return ReaderSearchResults(hits, limited = true)
                }
                // Resuming after the match skips overlapping matches: "aaa" gives one hit for
                // "aa".
                localSearch = local + needle.length
            }
            // needle.length - 1 characters are enough to catch any match that crosses the
            // boundary, yet too few to hold a whole match; e.g. a 5-character needle keeps 4.
            previousTail = buffer.takeLast(needle.length - 1)
            onProgress(index + 1, manifest.fragments.size)
        }
        return ReaderSearchResults(hits, limited = false)
    }

    /**
     * Splits the buffer on '\n', tests each complete line, and carries an unfinished last line of
     * at most 180 characters into the next fragment so its absolute start stays correct.
     */
    suspend fun sections(
        manifest: OriginalManifest,
        load: suspend (Int) -> String,
        onProgress: suspend (current: Int, total: Int) -> Unit = { _, _ -> },
    ): List<ReaderSection> {
        val result = mutableListOf<ReaderSection>()
        var previousTail = ""
        var previousTailPartial = false
        manifest.fragments.forEachIndexed { index, fragment ->
            coroutineContext.ensureActive()
            val text = load(fragment.index)
            coroutineContext.ensureActive()
            val buffer = previousTail + text
            val bufferStart = fragment.start - previousTail.length
            var lineStart = 0
            // Хвост длиннее 180 знаков не переносится: остаток такой строки
            // в следующем фрагменте пропускается до перевода строки.
            var partial = previousTailPartial
            while (true) {
                val newline = buffer.indexOf('\n', lineStart)
                if (newline < 0) break
                // partial is true only for the first line after a dropped tail; that rest of an
                // over-long line is skipped, and the lines after it are tested normally.
                if (!partial) appendSection(result, manifest, buffer.substring(lineStart, newline), bufferStart + lineStart)
                partial = false
                lineStart = newline + 1
            }
            val tail = buffer.substring(lineStart)
            previousTail = if (partial || tail.length > 180) "" else tail
            previousTailPartial = partial || tail.length > 180
            onProgress(index + 1, manifest.fragments.size)
        }
        // A last line without a trailing newline is placed at manifest.length minus its length,
        // which assumes it ends at the manifest end.
        if (!previousTailPartial && previousTail.isNotEmpty()) {
            appendSection(result, manifest, previousTail, manifest.length - previousTail.length)
        }
        return result
    }

    /**
     * The location is offset plus the raw line's leading whitespace, so it points at the first
     * visible character, including any '#' marker.
     */
    private fun appendSection(target: MutableList<ReaderSection>, manifest: OriginalManifest, raw: String, offset: Int) {
        if (raw.length > 180) return
        // Trims first, then drops a BOM, then a heading prefix of one to six '#' and whitespace;
        // e.g. "## Глава 3. Начало" becomes "Глава 3. Начало".
        val title = Regex("^#{1,6}\\s+").replace(raw.trim().removePrefix("\uFEFF"), "")
        if (title.length !in 2..140) return
        if (!numberedHeading.matches(title) && !namedHeading.matches(title)) return
        val leading = raw.indexOfFirst { !it.isWhitespace() }.coerceAtLeast(0)
        val location = offset + leading
        target += ReaderSection(title, atAbsolute(manifest, location), percent(manifest, location))
    }

    /**
     * Keeps the length unchanged, which search needs to map matches back to buffer positions.
     */
    private fun searchable(text: String): String = text.replace('ё', 'е').replace('Ё', 'Е')

    private val spaces = Regex("\\s+")
    /**
     * Keyword, whitespace, then a number of up to 4 digits, Roman numeral letters or an ordinal
     * word, then optionally a separator and any text; e.g. "Chapter XII: Return" matches and
     * "Глава" alone does not.
     */
    private val numberedHeading = Regex(
        "(?iu)^(?:глава|часть|книга|песнь|действие|акт|chapter|part|book)\\s+" +
            "(?:[0-9]{1,4}|[ivxlcdm]{1,12}|первая|вторая|третья|четв[её]ртая|пятая|шестая|" +
            "седьмая|восьмая|девятая|десятая|одиннадцатая|двенадцатая)" +
            "(?:[.:—– -].*)?$",
    )
    /**
     * Only '.' or ':' may follow the word, so "Пролог" matches and "Пролог к книге" does not.
     */
    private val namedHeading = Regex("(?iu)^(?:пролог|эпилог|предисловие|послесловие)(?:[.:].*)?$")
}
