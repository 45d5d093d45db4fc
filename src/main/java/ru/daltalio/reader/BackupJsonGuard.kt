/*
 * Scans backup text once before JSON parsing and throws IllegalArgumentException when the UTF-8
 * size, bracket depth, object count or comma count exceeds its limit, or when a quote or bracket
 * is left open. Characters inside single- or double-quoted strings are skipped, so brackets and
 * commas there are not counted.
 */
package ru.daltalio.reader

// Быстрая проверка JSON до разбора: размер, завершённость строк, баланс и глубина скобок,
// число объектов и полей.
internal object BackupJsonGuard {
    fun check(raw: String, maxBytes: Int = 16 * 1024 * 1024) {
        require(raw.toByteArray(Charsets.UTF_8).size <= maxBytes) { "Копия превышает допустимый размер" }
        var stringMark: Char? = null
        var escaped = false
        var open = 0
        var fields = 0
        var objects = 0
        for (ch in raw) {
            val activeStringMark = stringMark
            if (activeStringMark != null) {
                when {
                    // The character after a backslash, even a quote, never ends the string.
                    escaped -> escaped = false
                    ch == '\\' -> escaped = true
                    ch == activeStringMark -> stringMark = null
                }
                continue
            }
            when (ch) {
                '"', '\'' -> stringMark = ch
                '{', '[' -> {
                    open++
                    require(open <= 32) { "Слишком сложная структура резервной копии" }
                    // Both kinds of bracket count toward depth, but only '{' counts as an object.
                    if (ch == '{') require(++objects <= 50_064) { "В копии слишком много записей" }
                }
                ',' -> require(++fields <= 750_100) { "В копии слишком много полей" }
                '}', ']' -> {
                    open--
                    require(open >= 0) { "Неверная структура резервной копии" }
                }
            }
        }
        // For example, {"a":1 ends with open = 1 and fails here.
        require(stringMark == null && open == 0) { "Неполная резервная копия" }
    }
}
