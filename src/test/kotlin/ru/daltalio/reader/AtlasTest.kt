package ru.daltalio.reader

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w400dp-h1400dp")
class AtlasTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repo = BookRepository(context)
    private val opened = mutableListOf<String>()

    @Test
    fun atlasUrlsMapToAssetsAndParentStepsAreRejected() {
        assertEquals("index.html", AtlasContent.assetPath("https://appassets.androidplatform.net/atlas/"))
        assertEquals("img/map.svg", AtlasContent.assetPath("https://appassets.androidplatform.net/atlas/img/map.svg?v=2"))
        assertNull(AtlasContent.assetPath("https://appassets.androidplatform.net/atlas/../portraits.json"))
        assertNull(AtlasContent.assetPath("https://appassets.androidplatform.net/atlas/%2e%2e/portraits.json"))
        assertNull(AtlasContent.assetPath("http://appassets.androidplatform.net/atlas/index.html"))
        assertNull(AtlasContent.savedLocation("https://appassets.androidplatform.net/atlas/atlas.js"))
        assertEquals("shinel", AtlasContent.bookSlug("https://appassets.androidplatform.net/book/shinel"))
        assertFalse(AtlasContent.externalLink("https://appassets.androidplatform.net/home"))
    }

    @Test
    fun simplifiedAtlasListsTheRegionAuthorsAndOpensABook() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { AtlasScreen(repo, { opened += it }, store = ReadingStore(context)) }
        compose.onNode(hasSetTextAction()).performTextInput("гоголь")
        compose.onNodeWithText("Александр Пушкин").assertDoesNotExist()
        compose.onNodeWithText("Николай Гоголь").performClick()
        compose.onNodeWithText("Полтавщина").assertExists()
        compose.onNodeWithText("Детство в Васильевке; отсюда сёла и ярмарки первых повестей.").assertExists()
        compose.onNodeWithText("Шинель").performClick()
        assertEquals(listOf("shinel"), opened)
    }

    @Test
    fun atlasPageServesItsAssetsAndFollowsBookAndHomeLinks() {
        var home = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { OfflineAtlasScreen(repo, { opened += it }, { home++ }) }
        compose.waitForIdle()
        val web = findWeb(activity.window.decorView)!!
        assertEquals("https://appassets.androidplatform.net/atlas/index.html", shadowOf(web).lastLoadedUrl)
        val client = web.webViewClient
        assertEquals(200, client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/atlas/index.html"))!!.statusCode)
        assertEquals(403, client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/atlas/../atlas.json"))!!.statusCode)
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/atlas/index.html")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/book/shinel")))
        client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/home"))
        assertEquals(listOf("shinel"), opened)
        assertEquals(1, home)
    }

    private fun findWeb(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWeb(group.getChildAt(it)) } }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
