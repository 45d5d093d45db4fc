package ru.daltalio.reader

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.daltalio.site.SiteServer
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DownloadsTest {
    @get:Rule val compose = createComposeRule()
    private val data = File.createTempFile("site", "").apply { delete(); File("stubs/site/data").copyRecursively(this) }
    private val site = SiteServer(data).start()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val repo = BookRepository(context).apply { refreshCatalog(SiteSession(context)) }
    private val cancelled = AtomicBoolean(false)
    private val errors = mutableStateMapOf<String, String>()
    private val failure = mutableStateOf<Pair<String, String>?>(null)
    private val revision = mutableIntStateOf(0)

    @After
    fun stop() {
        site.close()
        data.deleteRecursively()
    }

    private fun download(slug: String, cancel: Boolean = false) = runBlocking {
        val downloading = mutableStateOf<String?>(null)
        `DaltalioContent$download`(cancelled, errors, this, mutableStateOf(slug), downloading, mutableIntStateOf(0), repo, revision, failure)
        assertEquals(slug, downloading.value)
        cancelled.set(cancel)
    }

    @Test
    fun downloadFromTheSiteIsListedAsFullTextAndRemoveDeletesIt() {
        download("metel")
        assertEquals(1, revision.intValue)
        compose.setContent { DownloadsScreen(repo, revision.intValue, null, 0, errors, {}, {}, {}, {}, {}, {}) }
        compose.onNode(hasText("Полный текст", substring = true)).assertExists()
        compose.onNodeWithText("Удалить текст с телефона").performScrollTo().performClick()
        compose.onNodeWithText("Удалить загрузку?").assertExists()
        compose.onNodeWithText("Удалить загрузку").performClick()
        compose.waitUntil(5_000) { repo.downloadInfo("metel").bytes == 0L }
        compose.onNodeWithText("Метель").assertDoesNotExist()
    }

    @Test
    fun wrongFragmentFailsWithItsMessageAndCancelStops() {
        val fragment = data.walkTopDown().first { it.path.contains("metel") && it.name == "2.json" }
        fragment.writeText(JSONObject(fragment.readText()).put("text", "Другой текст").toString())
        download("metel")
        assertFalse(repo.available("metel"))
        assertEquals("metel" to downloadFailureMessage(IllegalStateException()), failure.value)
        assertEquals(failure.value!!.second, errors["metel"])
        // The verified fragments before the bad one stay; a cancelled retry fetches no more and fails nothing.
        assertEquals(2, repo.downloadInfo("metel").cachedFragments)
        failure.value = null
        download("metel", cancel = true)
        assertNull(failure.value)
        assertEquals(2, repo.downloadInfo("metel").cachedFragments)
    }
}
