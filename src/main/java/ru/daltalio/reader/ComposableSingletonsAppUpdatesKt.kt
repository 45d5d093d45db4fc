/*
 * Keeps the update prompts' button labels as shared RowScope lambdas that can be passed straight
 * to the content slot of Material3 buttons.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the update dialogs.
internal object ComposableSingletonsAppUpdatesKt {
    /**
     * Renders only the label text; any navigation to the store page must come from the button's
     * click handler.
     */
    internal val openStoreLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Открыть страницу в RuStore")
    }

    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Позже")
    }

    internal val downloadLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Скачать")
    }

    internal val installLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Установить")
    }
}
