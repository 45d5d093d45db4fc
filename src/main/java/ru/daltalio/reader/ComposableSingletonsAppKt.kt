package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the reader screen.
internal object ComposableSingletonsAppKt {
    /**
     * Captures no state, so one shared instance serves every recomposition.
     */
    internal val `lambda$409866955`: @Composable () -> Unit = {
        Text(text = "Открываем историю")
    }

    /**
     * Without a progress value the indicator spins indefinitely.
     */
    internal val `lambda$1266517098`: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    /**
     * The RowScope receiver matches the Material 3 button content slot. The plain lambdas fit
     * title or text slots.
     */
    internal val `lambda$483683027`: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val `lambda$_691241515`: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    internal val `lambda$_1782439952`: @Composable RowScope.() -> Unit = {
        Text(text = "Понятно")
    }

    internal val `lambda$1637276122`: @Composable () -> Unit = {
        Text(text = "Книга не загрузилась")
    }

    // Intentionally renders nothing.
    internal val `lambda$1278233679`: @Composable () -> Unit = {
    }

    internal val `lambda$383721161`: @Composable () -> Unit = {
        Text(text = "Не удалось выполнить действие")
    }
}
