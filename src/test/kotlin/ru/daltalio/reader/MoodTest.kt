/*
 * Checks the intent-based picker of MainActivity against a local SiteServer on a tall screen. An
 * intent lists matching works, a form filter can narrow them to nothing, and resetting the
 * conditions brings them back.
 */
package ru.daltalio.reader

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.daltalio.site.SiteServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class MoodTest {
    private val site = SiteServer().start()

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = site.close()

    @Test
    fun intentListsMatchingBooksAndAFilterNarrowsThem() {
        compose.onNodeWithText("Найти мой дар").performScrollTo().performClick()
        compose.onNodeWithText("Поразмышлять").performClick()
        // The reflective intent matches one work, shown with its reading time.
        compose.onNodeWithText("Подходящих произведений: 1").assertExists()
        compose.onNodeWithText("Примерно 40–60 мин").assertExists()
        compose.onNodeWithText("Уточнить подбор: время и форма").performClick()
        compose.onNodeWithText("Поэзия").performClick()
        // Adding poetry as the form leaves no match.
        compose.onNodeWithText("Нет произведений с таким сочетанием условий").assertExists()
        compose.onNodeWithText("Шинель").assertDoesNotExist()
        compose.onNodeWithText("Сбросить условия").performClick()
        compose.onNodeWithText("Шинель").performClick()
        // Opening Шинель from the restored list leads to its details screen.
        assertEquals("details" to "shinel", ReadingStore(compose.activity).run { setting("screen", "") to setting("selected", "") })
    }
}
