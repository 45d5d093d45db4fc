/*
 * Calls daltalioContentDownload directly, without UI, against a SiteServer that serves a copied
 * data directory the tests may edit. The Compose state holders and the cancel flag passed in are
 * fields of the test, so their values can be read back after the download. The directory is
 * deleted after each test.
 */
package ru.daltalio.reader

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.daltalio.site.SiteServer
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DownloadsTest {
    private val data = siteDataCopy()
    private val site = SiteServer(data).start()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * The catalog is refreshed from the site before any test runs, so the site's work metel can be
     * downloaded.
     */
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

    /**
     * The flag is set after the call returns but before the runBlocking block ends. Because
     * runBlocking waits for work launched in its scope, that work sees the cancel request.
     */
    private fun download(slug: String, cancel: Boolean = false) = runBlocking {
        val downloading = mutableStateOf<String?>(null)
        daltalioContentDownload(cancelled, errors, this, mutableStateOf(slug), downloading, mutableIntStateOf(0), repo, revision, failure)
        assertEquals(slug, downloading.value)
        cancelled.set(cancel)
    }

    @Test
    fun wrongFragmentFailsTheDownloadWithItsMessage() {
        // Rewrites the text of metel's fragment 2.json so that it no longer matches what the
        // download expects.
        val fragment = data.walkTopDown().first { it.path.contains("metel") && it.name == "2.json" }
        fragment.writeText(JSONObject(fragment.readText()).put("text", "Другой текст").toString())
        download("metel")
        assertFalse(repo.available("metel"))
        // The failure pair holds the slug and the message for an IllegalStateException, and the
        // same message is stored under the slug. The revision was bumped once.
        assertEquals("metel" to downloadFailureMessage(IllegalStateException()), failure.value)
        assertEquals(failure.value!!.second, errors["metel"])
        assertEquals(1, revision.intValue)
    }

    @Test
    fun cancelStopsTheDownloadWithoutAFailure() {
        download("metel", cancel = true)
        assertNull(failure.value)
        // Cancelling leaves no cached fragments and no available text.
        assertEquals(0, repo.downloadInfo("metel").cachedFragments)
        assertFalse(repo.available("metel"))
    }
}
