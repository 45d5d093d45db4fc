/*
 * Exercises the catalog screen of MainActivity against a local SiteServer: narrowing by query and
 * kind, opening a work that only the site provides, and searching inside a collection. The UI
 * tests share openCatalog, which must run first so that the site refresh has finished before any
 * counts are checked. The last test calls CatalogFeedPolicy.prepare directly on hand-built JSON
 * feeds.
 */
package ru.daltalio.reader

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.daltalio.site.SiteServer

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val site = SiteServer().start()

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = site.close()

    // The start refreshes the catalog from the site, which adds its new work to the bundled five.
    private fun openCatalog() {
        app.onNodeWithText("Каталог").performClick()
        app.waitApplied { app.onAllNodesWithText("Обновлено · 6 произведений").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Scrolls the first scrollable container until a node with this text is in view. It also
     * serves as a check, since the call fails when no such node can be reached.
     */
    private fun scrollTo(text: String) = app.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    /**
     * Builds {"data":[{"slug":"a","title":"A"}, ...]}, where each title is the upper-cased slug.
     */
    private fun feed(vararg slugs: String) = JSONObject()
        .put("data", JSONArray(slugs.map { JSONObject().put("slug", it).put("title", it.uppercase()) }))

    @Test
    fun queryAndKindNarrowTheCatalogAndResetRestoresIt() {
        openCatalog()
        scrollTo("6 произведений")
        scrollTo("Найти книгу")
        // The query cuts the 6 works to 3. Choosing the drama kind, which counts one of them, then
        // leaves only Ревизор.
        app.onNodeWithText("Найти книгу").performTextInput("гоголь")
        scrollTo("3 произведения")
        scrollTo("Драматургия · 1")
        app.onNodeWithText("Драматургия · 1").performClick()
        scrollTo("1 произведение")
        scrollTo("Ревизор")
        scrollTo("Сбросить")
        // Reset clears both the query and the kind, bringing back all 6.
        app.onNodeWithText("Сбросить").performClick()
        scrollTo("6 произведений")
    }

    @Test
    fun refreshFromTheSiteShowsItsNewWork() {
        openCatalog()
        scrollTo("Метель")
        app.onNodeWithText("Метель").performClick()
        // This status line appears on the details of a work that came from the site refresh.
        app.onNodeWithText("Статус версии уточняется при обновлении каталога.").assertExists()
        assertEquals("metel", ReadingStore(app.activity).setting("selected", ""))
    }

    @Test
    fun searchFindsACollectionStoryAndOpensIt() {
        openCatalog()
        // The search icon is found by its content description. It opens a field in which "вакула"
        // matches a story inside a collection.
        app.onNodeWithContentDescription("Найти книгу").performClick()
        app.onNode(hasSetTextAction()).performTextInput("вакула")
        app.onNodeWithText("Ночь перед Рождеством").performClick()
        assertEquals("details" to "noch-pered-rozhdestvom", ReadingStore(app.activity).let { it.setting("screen", "") to it.setting("selected", "") })
    }

    @Test
    fun feedPolicyRejectsAMiscountedFeedAndADroppedWork() {
        // The previous library holds a and b. A feed whose meta count of 2 disagrees with its 3
        // entries is refused, and so is one that drops b. A feed with a, b and c is accepted with
        // all 3 entries.
        val previous = feed("a", "b").put("manifests", JSONObject())
        val miscounted = feed("a", "b", "c").put("meta", JSONObject().put("count", 2))
        assertEquals("Сайт передал неполный каталог. Сохранена предыдущая библиотека.",
            assertThrows(IllegalArgumentException::class.java) { CatalogFeedPolicy.prepare(miscounted, previous, false) }.message)
        assertEquals("Сайт передал не все ранее доступные произведения. Сохранена предыдущая библиотека.",
            assertThrows(IllegalArgumentException::class.java) { CatalogFeedPolicy.prepare(feed("a", "c"), previous, false) }.message)
        assertEquals(3, CatalogFeedPolicy.prepare(feed("a", "b", "c"), previous, false).getJSONArray("data").length())
    }
}
