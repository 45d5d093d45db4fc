/*
 * Holds fixed composable lambdas for the online reader screen, each drawing one back-arrow icon or
 * one Russian text label. Because they are vals of an object, each lambda is built once and the
 * same instance is passed to every caller. Entries typed with a RowScope receiver can only be
 * invoked inside a row scope, such as a Material3 Button content slot, while receiver-less ones
 * fit any composable slot.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Singleton-объекты для компонентов UI экрана чтения книг
 */
internal object ComposableSingletonsOnlineReaderScreenKt {
    // Иконки
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Назад к книге"
        )
    }

    /**
     * Shows only the literal "Aa" with no text style of its own, so its look comes from the
     * surrounding row.
     */
    val aaText: @Composable RowScope.() -> Unit = {
        Text(text = "Aa")
    }

    val menuText: @Composable RowScope.() -> Unit = {
        Text(text = "Меню")
    }

    val retryText: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить загрузку")
    }

    val bookmarkText: @Composable RowScope.() -> Unit = {
        Text(text = "Закладка")
    }

    val backText: @Composable RowScope.() -> Unit = {
        Text(text = "← Назад")
    }

    val currentPlaceText: @Composable RowScope.() -> Unit = {
        Text(text = "Текущее место")
    }

    val newPassageText: @Composable RowScope.() -> Unit = {
        Text(text = "Новое прохождение")
    }

    /**
     * Same label as closeText2 and closeText3, but a separate lambda, so editing one text leaves
     * the other two unchanged.
     */
    val closeText1: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    /**
     * Has no RowScope receiver, so it can fill a slot that is not a row.
     */
    val readingText: @Composable () -> Unit = {
        Text(text = "Чтение")
    }

    val startNewPassageText: @Composable RowScope.() -> Unit = {
        Text(text = "Начать новое прохождение")
    }

    val myPassagesText: @Composable RowScope.() -> Unit = {
        Text(text = "Мои прохождения")
    }

    val myBookmarksText: @Composable RowScope.() -> Unit = {
        Text(text = "Мои закладки")
    }

    val updateCurrentPlaceText: @Composable RowScope.() -> Unit = {
        Text(text = "Обновить текущее место")
    }

    val doneText: @Composable RowScope.() -> Unit = {
        Text(text = "Готово")
    }

    val readingSettingsText: @Composable () -> Unit = {
        Text(text = "Настройки чтения")
    }

    val returnToTextText: @Composable RowScope.() -> Unit = {
        Text(text = "Вернуться к тексту")
    }

    val yourChoiceText: @Composable () -> Unit = {
        Text(text = "Ваш выбор")
    }

    val closeText2: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    /**
     * Same text as myBookmarksText, but without a RowScope receiver, so the two cannot replace
     * each other.
     */
    val myBookmarksText2: @Composable () -> Unit = {
        Text(text = "Мои закладки")
    }

    val closeText3: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    /**
     * Same text as myPassagesText, but without a receiver, for slots outside a row.
     */
    val myPassagesText2: @Composable () -> Unit = {
        Text(text = "Мои прохождения")
    }
}
