/*
 * Holds fixed composable lambdas, each built once as a field of a singleton object, so every
 * caller reuses the same instance instead of creating a new lambda; each one draws a single
 * constant text or the compact brand.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the catalog screen.
internal object ComposableSingletonsCatalogScreen {

    /**
     * The LazyItemScope receiver means this lambda fits only where lazy-list item content is
     * expected.
     */
    internal val brandItem: @Composable LazyItemScope.() -> Unit = {
        Brand(compact = true)
    }

    internal val searchLabel: @Composable () -> Unit = {
        Text("Найти книгу")
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Название, автор или жанр")
    }

    /**
     * Shows the same × sign as clearQueryIcon, but the RowScope receiver fits slots such as
     * Material3 button content.
     */
    internal val clearAuthorButtonLabel: @Composable RowScope.() -> Unit = {
        Text("×")
    }

    internal val moodButtonLabel: @Composable RowScope.() -> Unit = {
        Text("По настроению")
    }

    internal val resetLabel: @Composable RowScope.() -> Unit = {
        Text("Сбросить")
    }

    internal val clearQueryLabel: @Composable RowScope.() -> Unit = {
        Text("Очистить запрос")
    }

    internal val searchAllSectionsLabel: @Composable RowScope.() -> Unit = {
        Text("Искать во всех разделах")
    }

    /**
     * Has no receiver, so it fits plain slot parameters rather than row content.
     */
    internal val clearQueryIcon: @Composable () -> Unit = {
        Text("×")
    }

    internal val authorLabel: @Composable () -> Unit = {
        Text("Автор")
    }

    internal val authorPlaceholder: @Composable () -> Unit = {
        Text("Имя или фамилия")
    }

    internal val allAuthorsHint: @Composable () -> Unit = {
        Text("Все авторы")
    }
}
