/*
 * Walks the book details screen through MainActivity against a local SiteServer. One test marks a
 * favourite and finds it on the library shelf. The other downloads a site work for offline reading
 * and then deletes it from Downloads. Each step waits on visible text, since site content arrives
 * asynchronously.
 */
package ru.daltalio.reader

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.espresso.Espresso
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.daltalio.site.SiteServer

@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    private val site = SiteServer().start()

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = site.close()

    /**
     * Scrolls the node into view before clicking, since the target may lie below the visible part
     * of the screen.
     */
    private fun click(text: String) = app.onNodeWithText(text).performScrollTo().performClick()

    private fun listed(text: String) = app.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    /**
     * Waits until any node contains the text as a substring.
     */
    private fun await(text: String) = app.waitApplied { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun detailsShowTheSitePageAndAFavouriteIsOnTheShelf() {
        click("Открыть книгу")
        // The saved background texts give way to the site's book page.
        await("Повесть вышла в 1842 году")
        click("Избранное")
        Espresso.pressBack()
        click("Моя библиотека")
        click("Избранное")
        // The favourites filter counts exactly one work, which must be Шинель.
        app.onNodeWithText("1 произведение").assertExists()
        listed("Шинель")
    }

    @Test
    fun downloadFromTheSiteIsListedAsFullTextAndRemoveDeletesIt() {
        app.onNodeWithText("Каталог").performClick()
        await("Обновлено")
        listed("Метель")
        app.onNodeWithText("Метель").performClick()
        click("Скачать для чтения без интернета")
        await("Доступна офлайн")
        Espresso.pressBack()
        app.onNodeWithText("Главная").performClick()
        click("Загрузки")
        // The downloaded work is listed as full text together with its size.
        listed("Полный текст · 2 КБ")
        click("Удалить текст с телефона")
        // Removal asks for confirmation; once it is confirmed, no node mentions Метель any more.
        app.onNodeWithText("Удалить загрузку").performClick()
        app.waitApplied { app.onAllNodesWithText("Метель").fetchSemanticsNodes().isEmpty() }
    }
}
