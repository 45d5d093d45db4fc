package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These lambdas capture no state, so each instance is built once and shared by every composition.
 * The RowScope ones fit row-content slots, and the plain ones fit slots that take no receiver.
 */
internal object ComposableSingletonsReaderNavigationDialog {
    internal val `lambda$-1975796681`: @Composable RowScope.() -> Unit = { Text("Перейти") }

    internal val `lambda$-1311165986`: @Composable RowScope.() -> Unit = { Text("Вернуться к чтению") }

    internal val `lambda$846093027`: @Composable () -> Unit = { Text("Переход по книге") }

    internal val `lambda$-1859581332`: @Composable () -> Unit = { Text("Процент книги") }

    internal val `lambda$-1094008870`: @Composable () -> Unit = { Text("%") }

    internal val `lambda$-1842169912`: @Composable RowScope.() -> Unit = { Text("Составить оглавление") }

    internal val `lambda$-1533346764`: @Composable () -> Unit = { Text("Слова или фраза") }

    internal val `lambda$-1183787033`: @Composable RowScope.() -> Unit = { Text("Найти в книге") }

    internal val `lambda$883766441`: @Composable RowScope.() -> Unit = { Text("Остановить") }
}
