/*
 * Holds fixed Russian labels for book navigation as lambdas, created once because they are vals on
 * an object. Row-scoped ones fill row content slots, while plain ones fill other slots.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsReaderNavigationDialog {
    internal val goLabel: @Composable RowScope.() -> Unit = { Text("Перейти") }

    internal val backToReadingLabel: @Composable RowScope.() -> Unit = { Text("Вернуться к чтению") }

    /**
     * Having no RowScope receiver, this lambda fits slots such as a dialog title or a text-field
     * label.
     */
    internal val bookNavigationTitle: @Composable () -> Unit = { Text("Переход по книге") }

    internal val bookPercentLabel: @Composable () -> Unit = { Text("Процент книги") }

    /**
     * The lone percent sign has its own lambda, so it can fill a slot separate from
     * bookPercentLabel.
     */
    internal val percentSuffix: @Composable () -> Unit = { Text("%") }

    internal val makeContentsLabel: @Composable RowScope.() -> Unit = { Text("Составить оглавление") }

    internal val wordsOrPhraseLabel: @Composable () -> Unit = { Text("Слова или фраза") }

    internal val findInBookLabel: @Composable RowScope.() -> Unit = { Text("Найти в книге") }

    internal val stopLabel: @Composable RowScope.() -> Unit = { Text("Остановить") }
}
