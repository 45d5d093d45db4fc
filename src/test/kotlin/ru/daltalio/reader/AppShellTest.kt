/*
 * Checks the app shell under Robolectric: the starting tab, switching tabs, Back, and opening a
 * book's details. A SiteServer starts with each test instance and is closed after each test.
 * Besides the selected tab, the tests read the saved "screen" and "selected" settings to see where
 * navigation landed.
 */
package ru.daltalio.reader

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.espresso.Espresso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.daltalio.site.SiteServer

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private val site = SiteServer().start()

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = site.close()

    /**
     * A fresh store on the activity reads what the app saved. A setting that was never saved reads
     * as an empty string.
     */
    private fun setting(name: String) = ReadingStore(app.activity).setting(name, "")

    /**
     * Scrolls first, because targets on the home screen may sit below the visible area.
     */
    private fun click(text: String) = app.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun startsOnTheHomeWithTheBundledBooks() {
        app.onNodeWithText("Главная").assertIsSelected()
        app.onNodeWithText("Знакомство с классикой").assertExists()
        app.onNodeWithText("Найти мой дар").assertExists()
        // Shinel is bundled, so it heads the list of books to read offline.
        app.onNode(hasScrollAction()).performScrollToNode(hasText("Доступна офлайн"))
        app.onNodeWithText("Доступна офлайн").assertExists()
    }

    @Test
    fun aTabShowsItsRouteAndBackReturnsHome() {
        app.onNodeWithText("Каталог").performClick()
        app.onNodeWithText("Каталог").assertIsSelected()
        app.onNodeWithText("Знакомство с классикой").assertDoesNotExist()
        // The saved route is a name such as "catalog", not the label of the tab.
        assertEquals("catalog", setting("screen"))
        app.onNodeWithText("Главная").performClick()
        click("Найти мой дар")
        // The mood picks belong to the catalog tab, and Back goes to where they were opened from.
        app.onNodeWithText("Каталог").assertIsSelected()
        // Opening the mood picks from the home saves "mood" while the catalog tab shows as
        // selected.
        assertEquals("mood", setting("screen"))
        Espresso.pressBack()
        app.onNodeWithText("Главная").assertIsSelected()
        app.onNodeWithText("Знакомство с классикой").assertExists()
        // The home tab is saved under the name "library".
        assertEquals("library", setting("screen"))
    }

    @Test
    fun openingABookFromTheHomeReachesItsDetails() {
        click("Открыть книгу")
        app.onNodeWithText("Читать оригинал").assertExists()
        assertEquals("details", setting("screen"))
        // The book the home's button opens is saved by its slug, "shinel".
        assertEquals("shinel", setting("selected"))
        // Details has no bottom bar; Back returns to the home.
        app.onNodeWithText("Главная").assertDoesNotExist()
        Espresso.pressBack()
        app.onNodeWithText("Знакомство с классикой").assertExists()
    }
}
