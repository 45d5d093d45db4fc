/*
 * Tests the news tab of MainActivity against a local SiteServer. It covers the order of articles,
 * opening an article's book, read and saved marks, category and search filters, and refusal of a
 * malformed feed. The titles of the three site articles are kept in fields and reused across
 * tests. ReadingStore supplies the navigation settings and the saved mark, and it is closed with
 * the server after each test.
 */
package ru.daltalio.reader

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.daltalio.site.SiteServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class NewsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A var so that the malformed-feed test can replace the server with one serving other data.
     */
    private var site = SiteServer().start()
    private val store = ReadingStore(context)
    private val shinel = "«Шинель» в интерактивном издании"
    private val atlas = "Литературный атлас стал подробнее"
    private val moods = "Книги по настроению"

    @After
    fun stop() { site.close(); store.close() }

    private fun show() = compose.onNodeWithText("Новости").performClick()

    /**
     * Vertical offset of a node within the root; a smaller value means higher on the screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun refreshShowsTheSiteArticlesNewestFirst() {
        show()
        compose.waitApplied { compose.onAllNodesWithText("Лента обновлена").fetchSemanticsNodes().isNotEmpty() }
        // Newest first means the Шинель article on top, then the atlas article, then the one on
        // moods.
        assertTrue(top(shinel) < top(atlas) && top(atlas) < top(moods))
    }

    @Test
    fun openedArticleOpensItsBookAndIsMarkedReadAndSaved() {
        show()
        compose.waitApplied { compose.onAllNodesWithText(shinel).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(shinel).performClick()
        compose.onNodeWithText("Открыть произведение").performClick()
        // The article's button opens the details screen for shinel.
        assertEquals("details" to "shinel", store.setting("screen", "") to store.setting("selected", ""))
        compose.waitApplied { compose.onAllNodesWithText("Читать оригинал").fetchSemanticsNodes().isNotEmpty() }
        Espresso.pressBack()
        compose.waitApplied { compose.onAllNodesWithText("Прочитано").fetchSemanticsNodes().isNotEmpty() }
        // After returning, the opened article is marked read, which leaves two of the three
        // unread.
        assertEquals(2, compose.onAllNodesWithText("Непрочитано").fetchSemanticsNodes().size)
        // Tapping the first empty star marks that article saved, and the store then reports it as
        // saved.
        compose.onAllNodesWithText("☆")[0].performClick()
        compose.onNodeWithText("★").assertExists()
        assertTrue(store.newsSnapshot(false, NewsArticleView("shinel-release", "", null)).saved)
    }

    @Test
    fun categoryAndSearchNarrowTheList() {
        show()
        compose.waitApplied { compose.onAllNodesWithText(atlas).fetchSemanticsNodes().isNotEmpty() }
        // The new-releases category keeps the shinel article and hides the atlas one. Все then
        // restores the full list before the search narrows it again.
        compose.onNodeWithText("Новинки").performClick()
        compose.onNodeWithText(shinel).assertExists()
        compose.onNodeWithText(atlas).assertDoesNotExist()
        compose.onNodeWithText("Все").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("атлас")
        compose.onNodeWithText(atlas).assertExists()
        compose.onNodeWithText(moods).assertDoesNotExist()
    }

    @Test
    fun malformedFeedIsRejectedAndTheCachedListStays() {
        show()
        compose.waitApplied { compose.onAllNodesWithText("Лента обновлена").fetchSemanticsNodes().isNotEmpty() }
        site.close()
        // A new data directory that holds only one article, whose fields the app rejects.
        val data = Files.createTempDirectory("site").toFile()
        File(data, "news").mkdirs()
        File(data, "news/bad.json").writeText("""{"id":"bad","title":"Слух","body":"Текст","category":"rumour","publishedAt":"2025-04-01T00:00:00Z"}""")
        site = SiteServer(data).start()
        compose.onNodeWithText("Обновить").performClick()
        // The refresh fails and the three cached articles stay; the rejected article never
        // appears.
        compose.waitApplied { compose.onAllNodesWithText("Нет обновления. Показаны сохранённые публикации.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(shinel).assertExists()
        compose.onNodeWithText("Слух").assertDoesNotExist()
        assertEquals(3, NewsRepository(context).articles.size)
    }
}
