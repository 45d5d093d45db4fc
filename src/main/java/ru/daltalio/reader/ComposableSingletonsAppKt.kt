/*
 * Holds fixed Compose content as properties of one object, so each lambda is built once and the
 * same instance is passed on every composition. Lambdas without a receiver fit title, text or icon
 * slots, while the RowScope ones match the content slot of Material3 buttons, which lay out their
 * content in a row.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the app shell's dialogs.
internal object ComposableSingletonsAppKt {
    internal val openingStoryText: @Composable () -> Unit = {
        Text(text = "Открываем историю")
    }

    /**
     * No progress value is given, so this is the indeterminate spinner, which animates until it
     * leaves the composition.
     */
    internal val progressIndicator: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    internal val gotItLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Понятно")
    }

    internal val bookNotLoadedTitle: @Composable () -> Unit = {
        Text(text = "Книга не загрузилась")
    }

    // Intentionally renders nothing.
    internal val emptyContent: @Composable () -> Unit = {
    }

    internal val actionFailedText: @Composable () -> Unit = {
        Text(text = "Не удалось выполнить действие")
    }
}
