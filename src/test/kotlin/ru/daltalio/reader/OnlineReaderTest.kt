package ru.daltalio.reader

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.daltalio.site.SiteServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OnlineReaderTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }
    private val site = SiteServer().start()
    private val store by lazy { ReadingStore(context) }
    private val session by lazy { SiteSession(context) }
    private val online by lazy { OnlineStoryRepository(context, session, store) }
    private val book = Book("pikovaya-dama", "Пиковая дама", "А. С. Пушкин", "повесть", "prose", "", "", "", false, true, readingMode = "online")
    private val errors = mutableListOf<String>()

    @After
    fun stop() = site.close()

    private fun open(start: ReadingPosition) {
        var position by mutableStateOf(start)
        context.setContent {
            OnlineReaderScreen(book, position, online, store, ReadingStats(context), 22, "paper", { position = it }, {}, {}, {}, {}, { errors += it },
                NotebookStore(context), {}, ReaderAppearance(), {}, false)
        }
        rule.waitForIdle()
    }

    private fun shownText(): String {
        fun find(view: View): PageTextView? = view as? PageTextView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(context.window.decorView)!!.text.toString()
    }

    private fun shows(text: String) = runCatching { shownText().startsWith(text) }.getOrDefault(false)
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // Turns pages ("Далее →") until done; the site's answers come on another thread.
    private fun nextUntil(done: () -> Boolean) {
        repeat(10) { if (done()) return; rule.onNodeWithText("Далее →").performClick(); rule.waitForIdle() }
        rule.waitUntil(10_000, done)
    }

    @Test
    fun startedStoryShowsItsFirstBlockThenContinueAndChoiceAreKeptInHistory() {
        val first = online.start(book.slug, "Лиза", "fem")
        open(first.position())
        assertTrue(shownText(), shownText().startsWith("Играли у конногвардейца"))
        nextUntil { shows("Томский рассказал") }
        nextUntil { has("Ваш выбор") }
        rule.onNodeWithText("Пойти к дому графини").performClick()
        rule.waitUntil(10_000) { shows("Поздним вечером Лиза стояла") }
        rule.onNodeWithText("Меню").performClick()
        rule.onNodeWithText("Прочитанные фрагменты и решения").performClick()
        rule.onNodeWithText("Ваш выбор: Пойти к дому графини").assertExists()
        assertEquals(3, online.history(first.sessionId).size)
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun reopeningResumesTheSavedPlace() {
        val second = online.advance(online.start(book.slug))
        store.save(second.position(40))
        open(store.latest(book.slug, "online")!!)
        assertTrue(shownText(), second.text.substring(40).startsWith(shownText().take(20)))
        assertEquals(second.key to 40, store.latest(book.slug, "online")!!.let { it.fragment to it.offset })
    }

    @Test
    fun staleChoiceGetsTheConflictAndTheReaderOffersTheSitePlace() {
        val choice = online.advance(online.start(book.slug))
        open(choice.position())
        // Another device chooses first.
        val moved = session.request("/api/story_sessions/${choice.sessionId}/choices/domoy/select?episodeSlug=${choice.episode}", "POST")
        val siteBlock = moved.body.getJSONObject("data").getJSONObject("currentBlock")
        val siteText = siteBlock.getString("text")
        nextUntil { has("Ваш выбор") }
        rule.onNodeWithText("Пойти к дому графини").performClick()
        rule.waitUntil(10_000) { has("Где продолжить чтение?") }
        assertEquals(choice.key, store.latest(book.slug, "online")!!.fragment)
        rule.onNodeWithText("К месту на сайте").performClick()
        rule.waitUntil(10_000) { shows(siteText.take(20)) }
        assertEquals(siteBlock.getString("blockKey"), store.latest(book.slug, "online")!!.fragment)
    }
}
