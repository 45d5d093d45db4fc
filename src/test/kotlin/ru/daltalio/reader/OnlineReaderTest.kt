/*
 * Tests the online interactive story mode against a local SiteServer. The test keeps its own
 * ReadingStore, SiteSession and OnlineStoryRepository on the application context, so it can seed
 * saved places and act as another device. MainActivity is started onto a chosen screen and book
 * through settings. shownText reads the page by walking the view tree, and nextUntil pages forward
 * until a condition holds. The cases cover starting a story with a hero's name and gender,
 * resuming a saved offset, a slug with an underscore, and a choice the site already took
 * elsewhere.
 */
package ru.daltalio.reader

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.daltalio.site.SiteServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OnlineReaderTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * The server is started per test instance and closed in stop.
     */
    private val site = SiteServer().start()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val store = ReadingStore(context)
    private val session = SiteSession(context)
    /**
     * The repository is built on the same session and store the test uses, so positions it creates
     * are visible to the app and to saved().
     */
    private val online = OnlineStoryRepository(context, session, store)
    private lateinit var activity: Activity
    private val slug = "pikovaya-dama"

    @After
    fun stop() = site.close()

    // The app starts on the screen and book the settings name, as it does after a restart.
    private fun launch(screen: String) {
        store.setting("selected", slug, true)
        store.setting("screen", screen, true)
        store.setting("mode", "online", true)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.waitForIdle()
    }

    private fun shownText(): String {
        // Depth-first search: it returns the view itself when it is a PageTextView, else the first
        // match among its children in order. It gives null for a leaf that is not one.
        fun find(view: View): PageTextView? = view as? PageTextView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.window.decorView)!!.text.toString()
    }

    /**
     * shownText throws while no PageTextView exists yet, because of the `!!`. runCatching turns
     * that into false, so the check can be polled before the reader appears.
     */
    private fun shows(text: String) = runCatching { shownText().startsWith(text) }.getOrDefault(false)
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * `!!` fails the test when no online position is saved for the slug.
     */
    private fun saved() = store.latest(slug, "online")!!

    // Turns pages ("Далее →") until done; the site's answers come on another thread.
    private fun nextUntil(done: () -> Boolean) {
        // Clicks at most 10 times, returning as soon as done holds. If that is not enough, it
        // waits up to the default timeout for the site's answer to arrive.
        repeat(10) { if (done()) return; rule.onNodeWithText("Далее →").performClick(); rule.waitForIdle() }
        rule.waitApplied(condition = done)
    }

    @Test
    fun startedStoryShowsItsFirstBlockThenContinueAndChoiceAreKeptInHistory() {
        launch("details")
        rule.onNodeWithText("Читать альтернативную версию").performScrollTo().performClick()
        rule.onNodeWithText("Имя героя").performTextInput("Лиза")
        rule.onNodeWithText("Женская").performClick()
        rule.onNodeWithText("К тексту").performClick()
        // The first block comes from the site, so the check polls rather than asserting at once.
        rule.waitApplied { shows("Играли у конногвардейца") }
        // The shown text is passed as the failure message, so a failing run prints what the page
        // held.
        assertTrue(shownText(), shownText().contains("Лиза не брала карт"))
        nextUntil { shows("Томский рассказал") }
        nextUntil { has("Ваш выбор") }
        rule.onNodeWithText("Пойти к дому графини").performClick()
        rule.waitApplied { shows("Поздним вечером Лиза стояла") }
        rule.onNodeWithText("Меню").performClick()
        rule.onNodeWithText("Прочитанные фрагменты и решения").performClick()
        rule.onNodeWithText("Ваш выбор: Пойти к дому графини").assertExists()
        // After the first block, one continue and one choice, the saved run's history is expected
        // to hold three entries.
        assertEquals(3, online.history(saved().run).size)
    }

    @Test
    fun reopeningResumesTheSavedPlace() {
        // Starting and advancing once gives the second block. position(40) is character offset 40
        // in it, so the resumed page must show the text from 40 to 60.
        val second = online.advance(online.start(slug))
        store.save(second.position(40))
        launch("reader")
        rule.waitApplied { shows(second.text.substring(40, 60)) }
        // The saved place must stay at that block's key and offset 40 after reopening.
        assertEquals(second.key to 40, saved().let { it.fragment to it.offset })
    }

    @Test
    fun storyWhoseSlugHasAnUnderscoreStarts() {
        // The extra story file goes into a temporary copy, so the shared data is untouched. A
        // second server serves the copy, `use` closes it, and the copy is deleted afterwards.
        val data = siteDataCopy()
        File(data, "stories/pikovaya-dama.json").copyTo(File(data, "stories/pikovaya_dama.json"))
        SiteServer(data).start().use { assertTrue(online.start("pikovaya_dama").text.startsWith("Играли у конногвардейца")) }
        data.deleteRecursively()
    }

    @Test
    fun staleChoiceGetsTheConflictAndTheReaderOffersTheSitePlace() {
        val choice = online.advance(online.start(slug))
        // Saves the place at the block that leads to the choice, with the default offset.
        store.save(choice.position())
        launch("reader")
        rule.waitApplied { shows("Томский рассказал") }
        // Another device chooses first.
        val moved = session.request("/api/story_sessions/${choice.sessionId}/choices/domoy/select?episodeSlug=${choice.episode}", "POST")
        // currentBlock in the site's answer is where the site now stands. The last step compares
        // the reader against its text and blockKey.
        val siteBlock = moved.body.getJSONObject("data").getJSONObject("currentBlock")
        nextUntil { has("Ваш выбор") }
        rule.onNodeWithText("Пойти к дому графини").performClick()
        rule.waitApplied { has("Где продолжить чтение?") }
        // While the reader is asked where to continue, the saved place stays on the local block.
        assertEquals(choice.key, saved().fragment)
        rule.onNodeWithText("К месту на сайте").performClick()
        rule.waitApplied { shows(siteBlock.getString("text").take(20)) }
        // Choosing the site's place moves the saved fragment to the site's block key.
        assertEquals(siteBlock.getString("blockKey"), saved().fragment)
    }
}
