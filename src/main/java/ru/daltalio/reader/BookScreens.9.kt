package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is one top-level instance, so every screen that passes it shares the same object
 * instead of building a new lambda per call.
 */
private val searchIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = "Найти книгу")
}
/**
 * The RowScope receiver matches Material 3 button content slots; shadow = null drops any theme
 * shadow from labelLarge and keeps its other fields.
 */
private val openCatalogButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Открыть каталог", style = MaterialTheme.typography.labelLarge.copy(shadow = null))
}
private val backIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
}
private val favoritesLambda: @Composable () -> Unit = { Text("Избранное") }
private val wantToReadLambda: @Composable () -> Unit = { Text("Хочу прочитать") }
private val cancelLoadingLambda: @Composable RowScope.() -> Unit = { Text("Отменить загрузку") }
private val downloadForOfflineLambda: @Composable RowScope.() -> Unit = { Text("Скачать для чтения без интернета") }
private val readOriginalFirstLambda: @Composable RowScope.() -> Unit = { Text("Читать оригинал сначала") }
private val newReadingLambda: @Composable RowScope.() -> Unit = { Text("Новое прохождение") }
private val myOnlineReadingsLambda: @Composable RowScope.() -> Unit = { Text("Мои онлайн-прохождения") }
private val savedReadingsLambda: @Composable RowScope.() -> Unit = { Text("Сохранённые прохождения") }
private val sitePageLinkLambda: @Composable RowScope.() -> Unit = { Text("Страница произведения на сайте ↗") }
private val shareLinkLambda: @Composable RowScope.() -> Unit = { Text("Поделиться ссылкой") }
