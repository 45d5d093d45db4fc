package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the update dialogs.
internal object ComposableSingletonsAppUpdatesKt {
    /**
     * All four take RowScope as receiver, matching the Material 3 button content slot. They
     * capture nothing, so each instance is reused.
     */
    internal val `lambda$1975209535`: @Composable RowScope.() -> Unit = {
        Text(text = "Открыть страницу в RuStore")
    }

    internal val `lambda$1522033434`: @Composable RowScope.() -> Unit = {
        Text(text = "Позже")
    }

    internal val `lambda$2011866239`: @Composable RowScope.() -> Unit = {
        Text(text = "Скачать")
    }

    internal val `lambda$1563387240`: @Composable RowScope.() -> Unit = {
        Text(text = "Установить")
    }
}
