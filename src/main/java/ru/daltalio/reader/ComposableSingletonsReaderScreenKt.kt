/*
 * Holds ready-made composable lambdas (one arrow icon and a set of fixed Russian text labels) for
 * use as slot content in the reader's screens. Each lambda is stored once as an object val, so
 * callers pass the same instance on every composition instead of building a new lambda. Lambdas
 * with a RowScope receiver fit the content slots of row-based Material 3 components such as
 * buttons. The plain () -> Unit lambdas fit slots without that receiver, such as a title.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsReaderScreenKt {
    /**
     * contentDescription gives screen readers a spoken name for the arrow icon, which has no
     * visible text.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = "Назад к книге",
        )
    }

    internal val aaLabel: @Composable RowScope.() -> Unit = {
        Text("Aa")
    }

    internal val menuLabel: @Composable RowScope.() -> Unit = {
        Text("Меню")
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Повторить загрузку")
    }

    internal val bookmarkLabel: @Composable RowScope.() -> Unit = {
        Text("Закладка")
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("← Назад")
    }

    internal val nextLabel: @Composable RowScope.() -> Unit = {
        Text("Далее →")
    }

    internal val toReadingPlaceLabel: @Composable RowScope.() -> Unit = {
        Text("К месту чтения")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    /**
     * This lambda has no RowScope receiver, so it cannot be passed where a RowScope content slot
     * is expected. The receiver-typed lambdas likewise cannot go into plain slots.
     */
    internal val readingLabel: @Composable () -> Unit = {
        Text("Чтение")
    }

    internal val navigationLabel: @Composable RowScope.() -> Unit = {
        Text("Переход, оглавление и поиск")
    }

    internal val myPlaythroughsLabel: @Composable RowScope.() -> Unit = {
        Text("Мои прохождения")
    }

    internal val myBookmarksLabel: @Composable RowScope.() -> Unit = {
        Text("Мои закладки")
    }

    internal val quotesAndNotesLabel: @Composable RowScope.() -> Unit = {
        Text("Цитаты и заметки")
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    internal val readingSettingsLabel: @Composable () -> Unit = {
        Text("Настройки чтения")
    }

    /**
     * Shows the same text as myBookmarksLabel and has the same type, but is a separate val.
     */
    internal val myBookmarksItemLabel: @Composable RowScope.() -> Unit = {
        Text("Мои закладки")
    }

    internal val returnToTextLabel: @Composable RowScope.() -> Unit = {
        Text("Вернуться к тексту")
    }

    internal val yourChoiceLabel: @Composable () -> Unit = {
        Text("Ваш выбор")
    }

    /**
     * Same text and type as closeLabel, kept as its own val.
     */
    internal val closeSheetLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    internal val myBookmarksTitle: @Composable () -> Unit = {
        Text("Мои закладки")
    }
}
