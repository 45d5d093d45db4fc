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
    internal val `lambda$1787806347`: @Composable LazyItemScope.() -> Unit = {
        Brand(compact = true)
        Unit
    }

    internal val `lambda$-2047820910`: @Composable () -> Unit = {
        Text("Найти книгу")
        Unit
    }

    internal val `lambda$1327368433`: @Composable () -> Unit = {
        Text("Название, автор или жанр")
        Unit
    }

    /**
     * The plain "×" lambda below has a different type, so this one is needed for RowScope content
     * slots.
     */
    internal val `lambda$-430273193`: @Composable RowScope.() -> Unit = {
        Text("×")
        Unit
    }

    internal val `lambda$-918622446`: @Composable RowScope.() -> Unit = {
        Text("По настроению")
        Unit
    }

    internal val `lambda$-831949011`: @Composable RowScope.() -> Unit = {
        Text("Сбросить")
        Unit
    }

    internal val `lambda$-1517401749`: @Composable RowScope.() -> Unit = {
        Text("Очистить запрос")
        Unit
    }

    internal val `lambda$-1821259284`: @Composable RowScope.() -> Unit = {
        Text("Искать во всех разделах")
        Unit
    }

    internal val `lambda$1676215374`: @Composable () -> Unit = {
        Text("×")
        Unit
    }

    internal val `lambda$1841124133`: @Composable () -> Unit = {
        Text("Автор")
        Unit
    }

    internal val `lambda$-164366746`: @Composable () -> Unit = {
        Text("Имя или фамилия")
        Unit
    }

    internal val `lambda$1517468465`: @Composable () -> Unit = {
        Text("Все авторы")
        Unit
    }
}
