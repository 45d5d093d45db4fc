@file:Suppress("unused")

package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each entry captures nothing and is created once when the object is first used. Every reader
 * therefore gets the same instance, so no new lambda is built per use.
 */
object ComposableSingletonsOnlineReaderScreen {
    /**
     * The content description is what accessibility services read aloud for this icon. Without it
     * the back icon has no spoken label.
     */
    internal val `lambda-1`: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, contentDescription = "Назад к книге") }
    /**
     * Entries with a RowScope receiver fit only row-scoped content slots. The plain ones (1, 12,
     * 19, 21, 23, 25, 27, 29) fit slots without a receiver.
     */
    internal val `lambda-2`: @Composable RowScope.() -> Unit = { Text("Aa") }
    internal val `lambda-3`: @Composable RowScope.() -> Unit = { Text("Меню") }
    internal val `lambda-4`: @Composable RowScope.() -> Unit = { Text("К месту чтения") }
    internal val `lambda-5`: @Composable RowScope.() -> Unit = { Text("Закладка") }
    internal val `lambda-6`: @Composable RowScope.() -> Unit = { Text("На сайте другое место · выбрать, откуда продолжить") }
    internal val `lambda-7`: @Composable RowScope.() -> Unit = { Text("← Назад") }
    internal val `lambda-8`: @Composable RowScope.() -> Unit = { Text("Далее →") }
    internal val `lambda-9`: @Composable RowScope.() -> Unit = { Text("Новое прохождение") }
    internal val `lambda-10`: @Composable RowScope.() -> Unit = { Text("К месту чтения") }
    /**
     * Repeated labels are separate entries ("Закрыть" at 11, 22, 24, 28; "К месту чтения" at 4,
     * 10). Editing one leaves the others unchanged.
     */
    internal val `lambda-11`: @Composable RowScope.() -> Unit = { Text("Закрыть") }
    internal val `lambda-12`: @Composable () -> Unit = { Text("Чтение") }
    internal val `lambda-13`: @Composable RowScope.() -> Unit = { Text("Начать новое прохождение") }
    internal val `lambda-14`: @Composable RowScope.() -> Unit = { Text("Мои прохождения") }
    internal val `lambda-15`: @Composable RowScope.() -> Unit = { Text("Мои закладки") }
    internal val `lambda-16`: @Composable RowScope.() -> Unit = { Text("Прочитанные фрагменты и решения") }
    internal val `lambda-17`: @Composable RowScope.() -> Unit = { Text("Цитаты и заметки") }
    internal val `lambda-18`: @Composable RowScope.() -> Unit = { Text("Готово") }
    internal val `lambda-19`: @Composable () -> Unit = { Text("Настройки чтения") }
    internal val `lambda-20`: @Composable RowScope.() -> Unit = { Text("Вернуться к тексту") }
    internal val `lambda-21`: @Composable () -> Unit = { Text("Ваш выбор") }
    internal val `lambda-22`: @Composable RowScope.() -> Unit = { Text("Закрыть") }
    internal val `lambda-23`: @Composable () -> Unit = { Text("Мои закладки") }
    internal val `lambda-24`: @Composable RowScope.() -> Unit = { Text("Закрыть") }
    internal val `lambda-25`: @Composable () -> Unit = { Text("Прочитанные фрагменты") }
    internal val `lambda-26`: @Composable RowScope.() -> Unit = { Text("К месту на сайте") }
    internal val `lambda-27`: @Composable () -> Unit = { Text("Где продолжить чтение?") }
    internal val `lambda-28`: @Composable RowScope.() -> Unit = { Text("Закрыть") }
    internal val `lambda-29`: @Composable () -> Unit = { Text("Мои прохождения") }
}
