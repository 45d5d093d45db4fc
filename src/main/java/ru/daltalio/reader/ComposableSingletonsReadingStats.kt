/*
 * Holds composable lambdas for a reading-statistics list: a back-arrow icon, an empty-history
 * intro and three section headings. Each is built once, kept in a private property and returned as
 * that same instance by its getter. The text lambdas extend LazyItemScope, so they serve as
 * lazy-list item content.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsReadingStats {
    /**
     * The content description is what accessibility services announce, since the icon has no
     * visible label.
     */
    private val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "К профилю"
        )
    }

    /**
     * Emits two Text elements in sequence, a large title and then body copy; the body's 16 dp
     * bottom padding separates it from the next item.
     */
    private val historyStartText: @Composable LazyItemScope.() -> Unit = {
        Text("Ваша история начинается с книги", style = MaterialTheme.typography.titleLarge)
        Text(
            "Откройте произведение из каталога. Здесь сохранятся время в читалке, завершённые оригиналы и прохождения альтернатив.",
            modifier = Modifier.padding(top = 10.dp, bottom = 16.dp)
        )
    }

    private val readText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Прочитано",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(bottom = 6.dp)
        )
    }

    /**
     * Top padding grows across the headings, none for the read heading, 18 dp here and 24 dp for
     * in-progress, spacing each section from the one above.
     */
    private val markedReadText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Отмечено вами как прочитанное",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(top = 18.dp, bottom = 6.dp)
        )
    }

    private val inProgressText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "В процессе",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(top = 24.dp, bottom = 6.dp)
        )
    }

    fun getBackIcon(): @Composable () -> Unit = backIcon

    fun getHistoryStartText(): @Composable LazyItemScope.() -> Unit = historyStartText

    fun getReadText(): @Composable LazyItemScope.() -> Unit = readText

    fun getMarkedReadText(): @Composable LazyItemScope.() -> Unit = markedReadText

    fun getInProgressText(): @Composable LazyItemScope.() -> Unit = inProgressText
}
