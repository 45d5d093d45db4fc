/*
 * Drives the atlas tab of MainActivity under Robolectric against a local SiteServer, and also
 * checks the AtlasContent URL helpers directly. The UI tests click the tab and find the WebView in
 * the activity's view tree. They then call its WebViewClient by hand with fake requests, so no
 * page has to load for real. Where a test leaves the atlas, the outcome is read back from the
 * "screen" and "selected" settings in ReadingStore.
 */
package ru.daltalio.reader

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.daltalio.site.SiteServer

/**
 * Robolectric runs these tests, and the config below gives a screen 400dp wide and 1400dp tall.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class AtlasTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own server, and stop
     * closes it after the test.
     */
    private val site = SiteServer().start()

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = site.close()

    /**
     * Reads the app's current screen and selected slug, both defaulting to empty, as a pair such
     * as "details" to "shinel".
     */
    private fun opened() = ReadingStore(compose.activity).run { setting("screen", "") to setting("selected", "") }

    // The Атлас tab shows the atlas page in a WebView.
    private fun atlasPage(): WebView {
        compose.onNodeWithText("Атлас").performClick()
        compose.waitForIdle()
        // The !! makes the test fail at once if the tab shows no WebView.
        return findWeb(compose.activity.window.decorView)!!
    }

    @Test
    fun atlasUrlsMapToAssetsAndParentStepsAreRejected() {
        // Worked cases: the bare folder maps to index.html and a query such as ?v=2 is dropped. A
        // literal or percent-encoded parent step gives null, as does the plain http scheme. A book
        // URL yields its slug.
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
        // The simplified atlas is offered when the page's main frame fails to load.
        val web = atlasPage()
        // Calling the client's error callback directly stands in for a failed load; the fake
        // request reports a main frame and the error code is a connection failure.
        web.webViewClient.onReceivedError(web, request("https://appassets.androidplatform.net/atlas/index.html"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "failed"
        })
        compose.waitApplied { compose.onAllNodesWithText("Упрощённая карта").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Упрощённая карта").performClick()
        // Typing "гоголь" into the only text field hides authors that do not match, so the other
        // author's entry must be gone.
        compose.onNode(hasSetTextAction()).performTextInput("гоголь")
        compose.onNodeWithText("Александр Пушкин").assertDoesNotExist()
        compose.onNodeWithText("Николай Гоголь").performClick()
        compose.onNodeWithText("Полтавщина").assertExists()
        compose.onNodeWithText("Детство в Васильевке; отсюда сёла и ярмарки первых повестей.").assertExists()
        compose.onNodeWithText("Шинель").performClick()
        // Opening a work from the simplified atlas leaves the app on the details screen for that
        // slug.
        assertEquals("details" to "shinel", opened())
    }

    @Test
    fun atlasPageServesItsAssetsAndFollowsBookAndHomeLinks() {
        var web = atlasPage()
        // The Robolectric shadow records the URL the WebView was asked to load.
        assertEquals("https://appassets.androidplatform.net/atlas/index.html", shadowOf(web).lastLoadedUrl)
        val client = web.webViewClient
        // The client answers asset requests itself: 200 for the page and 403 for a path with a
        // parent step. The !! also checks that a response is returned at all.
        assertEquals(200, client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/atlas/index.html"))!!.statusCode)
        assertEquals(403, client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/atlas/../atlas.json"))!!.statusCode)
        // False lets the WebView load the atlas page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/atlas/index.html")))
        // The app takes a link to home and switches to the library screen; the return value is not
        // checked.
        client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/home"))
        assertEquals("library", opened().first)
        // Leaving for the library replaces the atlas, so the tab is opened again to get the
        // current WebView.
        web = atlasPage()
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/book/shinel")))
        assertEquals("details" to "shinel", opened())
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * WebView found, or null when the tree holds none.
     */
    private fun findWeb(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWeb(group.getChildAt(it)) } }

    /**
     * Minimal GET request for the main frame with no headers; only the URL differs between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
