/*
 * Drives the reader end to end under Robolectric, against a local site server and the ReaderApp
 * helper. One test selects a phrase on a page, attaches a note, and edits the note from the quotes
 * list. It then checks the note in NotebookStore directly and after relaunching on the notebook
 * screen, whose entry opens the quoted place again. The other test moves the clocks while reading,
 * finishes the book, and checks the progress screen.
 */
package ru.daltalio.reader

import android.text.Selection
import android.text.Spannable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import ru.daltalio.site.SiteServer

@RunWith(RobolectricTestRunner::class)
class NotebookTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for every test, so each test gets a fresh server, which stop
     * closes.
     */
    private val site = SiteServer().start()
    private val app = ReaderApp(rule)

    @After
    fun stop() = site.close()

    @Test
    fun quoteWithNoteFromTheReaderIsListedEditedKeptAndOpensItsPlace() {
        app.launch("reader", at = app.original().copy(fragment = "1"))
        app.page("Зимой")
        rule.runOnIdle { Selection.setSelection(app.pageView()!!.text as Spannable, 6, 19) }
        app.click("Заметка")
        rule.onNodeWithText("Заметка").performTextInput("холодно")
        // Matching both the text and a click action picks the button rather than any other node
        // showing the same words.
        rule.onNode(hasText("В цитаты") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        app.click("Меню")
        app.click("Цитаты и заметки")
        rule.onNodeWithText("«старая шинель»").assertExists()
        rule.onNodeWithContentDescription("Заменить заметку").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNode(hasText("холодно") and hasClickAction()).performTextReplacement("пора к портному")
        app.click("Сохранить")
        // The activity is closed before the store is read, so the assertion checks what was
        // persisted rather than what is on screen.
        app.scenario.close()
        assertEquals("пора к портному", NotebookStore(ApplicationProvider.getApplicationContext()).entries("шинель").single().note)
        app.launch("notebook")
        rule.onNodeWithText("пора к портному").assertExists()
        rule.onNodeWithContentDescription("Открыть").performSemanticsAction(SemanticsActions.OnClick)
        app.page("старая шинель")
    }

    @Test
    fun readingTimeAndAFinishedBookShowOnTheProgressScreen() {
        app.launch("reader", at = app.original())
        app.page("В одном")
        // The system clock moves two minutes, which the progress screen later shows as "2 мин".
        // The Compose clock is advanced separately because the test rule drives frame time itself.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        rule.mainClock.advanceTimeBy(5_000)
        app.click("Далее →")
        app.page("Зимой")
        // Paging into fragment "1" is what counts the work as finished. The stats are written off
        // the test's thread, so this polls until completedWorks reaches 1.
        rule.waitApplied { ReadingStats(ApplicationProvider.getApplicationContext()).summary().completedWorks == 1 }
        app.scenario.close()
        app.launch("progress")
        rule.waitApplied { rule.onAllNodes(hasText("Время в читалке")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("2 мин").assertExists()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Шинель"))
    }
}
