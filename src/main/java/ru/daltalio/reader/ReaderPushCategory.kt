/*
 * Maps push topic strings to categories with display labels.
 */
package ru.daltalio.reader

enum class ReaderPushCategory(val topic: String, val label: String) {
    NEWS("news", "Новости проекта"), BOOKS("releases", "Новые книги"), UPDATES("app_updates", "Обновления приложения");
    /**
     * Needs an exact topic match; unknown values yield null.
     */
    companion object { fun from(value: String) = entries.firstOrNull { it.topic == value } }
}
