package ru.daltalio.reader

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.daltalio.site.SiteServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CatalogTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun feed(vararg slugs: String) = JSONObject()
        .put("data", JSONArray(slugs.map { JSONObject().put("slug", it).put("title", it.uppercase()) }))

    private fun show(repo: BookRepository) = compose.setContent { CatalogScreen(repo, 0, repo.catalogSyncStatus, emptyMap(), {}, {}) }

    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    @Test
    fun queryAndKindNarrowTheCatalogAndResetRestoresIt() {
        show(BookRepository(context))
        compose.onNodeWithText("5 произведений").assertExists()
        compose.onNodeWithText("Найти книгу").performTextInput("гоголь")
        compose.onNodeWithText("3 произведения").assertExists()
        compose.onNodeWithText("Драматургия · 1").performClick()
        compose.onNodeWithText("1 произведение").assertExists()
        scrollTo("Ревизор")
        compose.onNodeWithText("Сбросить").performClick()
        compose.onNodeWithText("5 произведений").assertExists()
    }

    @Test
    fun refreshFromTheSiteAddsItsNewWork() {
        val site = SiteServer().start()
        try {
            val repo = BookRepository(context)
            kotlinx.coroutines.runBlocking { syncCatalog(repo, SiteSession(context), PersonalLibraryStore(context)) }
            show(repo)
            compose.onNodeWithText("Обновлено · 6 произведений").assertExists()
            scrollTo("Метель")
        } finally {
            site.close()
        }
    }

    @Test
    fun feedPolicyRejectsAMiscountedFeedAndADroppedWork() {
        val previous = feed("a", "b").put("manifests", JSONObject())
        val miscounted = feed("a", "b", "c").put("meta", JSONObject().put("count", 2))
        assertEquals("Сайт передал неполный каталог. Сохранена предыдущая библиотека.",
            assertThrows(IllegalArgumentException::class.java) { CatalogFeedPolicy.prepare(miscounted, previous, false) }.message)
        assertEquals("Сайт передал не все ранее доступные произведения. Сохранена предыдущая библиотека.",
            assertThrows(IllegalArgumentException::class.java) { CatalogFeedPolicy.prepare(feed("a", "c"), previous, false) }.message)
        assertEquals(3, CatalogFeedPolicy.prepare(feed("a", "b", "c"), previous, false).getJSONArray("data").length())
    }
}
