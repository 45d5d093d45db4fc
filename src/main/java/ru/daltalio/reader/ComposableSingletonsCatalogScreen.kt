package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the catalog screen.
internal object ComposableSingletonsCatalogScreen {

    /**
     * Each lambda is stored once in a val and captures no state, so every recomposition receives
     * the same instance. This one needs a LazyItemScope receiver, so it fits only lazy-list item
     * content.
     */
    internal val brandItem: @Composable LazyItemScope.() -> Unit = {
        Brand(compact = true)
        Unit
    }

    internal val searchLabel: @Composable () -> Unit = {
        Text("Найти книгу")
        Unit
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Название, автор или жанр")
        Unit
    }

    /**
     * The plain "×" lambda below has a different type, so this one is needed for RowScope content
     * slots.
     */
    internal val clearAuthorButtonLabel: @Composable RowScope.() -> Unit = {
        Text("×")
        Unit
    }

    internal val moodButtonLabel: @Composable RowScope.() -> Unit = {
        Text("По настроению")
        Unit
    }

    internal val resetLabel: @Composable RowScope.() -> Unit = {
        Text("Сбросить")
        Unit
    }

    internal val clearQueryLabel: @Composable RowScope.() -> Unit = {
        Text("Очистить запрос")
        Unit
    }

    internal val searchAllSectionsLabel: @Composable RowScope.() -> Unit = {
        Text("Искать во всех разделах")
        Unit
    }

    internal val clearQueryIcon: @Composable () -> Unit = {
        Text("×")
        Unit
    }

    internal val authorLabel: @Composable () -> Unit = {
        Text("Автор")
        Unit
    }

    internal val authorPlaceholder: @Composable () -> Unit = {
        Text("Имя или фамилия")
        Unit
    }

    internal val allAuthorsHint: @Composable () -> Unit = {
        Text("Все авторы")
        Unit
    }
}
