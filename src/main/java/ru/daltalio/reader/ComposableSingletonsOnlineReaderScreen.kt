/*
 * Keeps the reader screen's back icon, button labels and dialog titles as composable lambdas
 * stored in one object, so each is built once and the same instance is handed out on every access.
 * Callers pass these values into Compose slots instead of writing new lambdas inline. The
 * file-level Suppress stops the compiler from flagging entries that nothing here references.
 */
@file:Suppress("unused")

package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The vals of a Kotlin object are set once, on first access to the object, and are never
 * reassigned, so reading the same entry twice gives the identical lambda reference.
 */
object ComposableSingletonsOnlineReaderScreen {
    /**
     * The icon shows no visible text, so the content description is the only text that
     * accessibility services can announce for it.
     */
    internal val backIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, contentDescription = "Назад к книге") }
    /**
     * Entries with a RowScope receiver fit only row-scoped content slots. The plain ones (backIcon
     * and the titles) fit slots without a receiver.
     */
    internal val aaLabel: @Composable RowScope.() -> Unit = { Text("Aa") }
    internal val menuLabel: @Composable RowScope.() -> Unit = { Text("Меню") }
    internal val toReadingPlaceLabel: @Composable RowScope.() -> Unit = { Text("К месту чтения") }
    internal val bookmarkLabel: @Composable RowScope.() -> Unit = { Text("Закладка") }
    /**
     * This is the longest label here. By default Text wraps it onto extra lines in a narrow row
     * unless the caller limits the lines or the width.
     */
    internal val siteConflictLabel: @Composable RowScope.() -> Unit = { Text("На сайте другое место · выбрать, откуда продолжить") }
    internal val backLabel: @Composable RowScope.() -> Unit = { Text("← Назад") }
    internal val nextLabel: @Composable RowScope.() -> Unit = { Text("Далее →") }
    internal val newRunLabel: @Composable RowScope.() -> Unit = { Text("Новое прохождение") }
    internal val conflictToReadingPlaceLabel: @Composable RowScope.() -> Unit = { Text("К месту чтения") }
    /**
     * Repeated labels are separate entries ("Закрыть" in the four close labels, "К месту чтения" in
     * toReadingPlaceLabel and conflictToReadingPlaceLabel). Editing one leaves the others unchanged.
     */
    internal val menuCloseLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }
    internal val readingTitle: @Composable () -> Unit = { Text("Чтение") }
    internal val startNewRunLabel: @Composable RowScope.() -> Unit = { Text("Начать новое прохождение") }
    internal val myRunsLabel: @Composable RowScope.() -> Unit = { Text("Мои прохождения") }
    internal val myBookmarksLabel: @Composable RowScope.() -> Unit = { Text("Мои закладки") }
    internal val readFragmentsAndChoicesLabel: @Composable RowScope.() -> Unit = { Text("Прочитанные фрагменты и решения") }
    internal val quotesAndNotesLabel: @Composable RowScope.() -> Unit = { Text("Цитаты и заметки") }
    internal val doneLabel: @Composable RowScope.() -> Unit = { Text("Готово") }
    internal val readingSettingsTitle: @Composable () -> Unit = { Text("Настройки чтения") }
    internal val returnToTextLabel: @Composable RowScope.() -> Unit = { Text("Вернуться к тексту") }
    internal val yourChoiceTitle: @Composable () -> Unit = { Text("Ваш выбор") }
    internal val bookmarksCloseLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }
    internal val myBookmarksTitle: @Composable () -> Unit = { Text("Мои закладки") }
    internal val historyCloseLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }
    internal val readFragmentsTitle: @Composable () -> Unit = { Text("Прочитанные фрагменты") }
    internal val toSitePlaceLabel: @Composable RowScope.() -> Unit = { Text("К месту на сайте") }
    internal val whereToContinueTitle: @Composable () -> Unit = { Text("Где продолжить чтение?") }
    internal val runsCloseLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }
    /**
     * To add an entry, use the receiver type that the target slot expects. A RowScope lambda
     * cannot be passed to a slot without a receiver.
     */
    internal val myRunsTitle: @Composable () -> Unit = { Text("Мои прохождения") }
}
