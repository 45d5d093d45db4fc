package ru.daltalio.reader

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w400dp-h1400dp")
class MoodTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun intentListsMatchingBooksAndAFilterNarrowsThem() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val opened = mutableListOf<String>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { MoodScreen(BookRepository(context), MoodRepository(context), {}) { opened += it } }
        compose.onNodeWithText("Поразмышлять").performClick()
        compose.onNodeWithText("Подходящих произведений: 1").assertExists()
        compose.onNodeWithText("Примерно 40–60 мин").assertExists()
        compose.onNodeWithText("Уточнить подбор: время и форма").performClick()
        compose.onNodeWithText("Поэзия").performClick()
        compose.onNodeWithText("Нет произведений с таким сочетанием условий").assertExists()
        compose.onNodeWithText("Шинель").assertDoesNotExist()
        compose.onNodeWithText("Сбросить условия").performClick()
        compose.onNodeWithText("Шинель").performClick()
        assertEquals(listOf("shinel"), opened)
    }
}
