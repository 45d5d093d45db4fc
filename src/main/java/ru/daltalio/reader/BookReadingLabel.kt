/*
 * Builds a display label from a word chosen by whether the mode is "original", plus the current
 * fragment's label or scene title, joined by " · ".
 */
package ru.daltalio.reader

fun bookReadingLabel(position: ReadingPosition, repo: BookRepository) = listOf(
    if (position.mode == "original") "Оригинал" else "Альтернатива",
    when (position.mode) {
        "original" -> repo.manifest(position.slug)?.fragments?.getOrNull(position.fragment.toIntOrNull() ?: -1)?.label
        "interactive" -> runCatching { repo.story(position.slug).scenes.firstOrNull { it.id == position.fragment }?.title }.getOrNull()
        else -> null
    }?.takeIf { it.isNotBlank() },
).filterNotNull().joinToString(" · ")
