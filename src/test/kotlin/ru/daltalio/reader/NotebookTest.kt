package ru.daltalio.reader

import android.text.Selection
import android.text.Spannable
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NotebookTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val repository by lazy { BookRepository(rule.activity) }
    private val store by lazy { ReadingStore(rule.activity) }
    private val stats by lazy { ReadingStats(rule.activity) }
    private val screen = mutableStateOf("reader")
    private val position = mutableStateOf<ReadingPosition?>(null)

    /** The reader, the notebook and the progress screen as the app joins them. */
    private fun start() {
        position.value = ReadingPosition("shinel", "original", repository.manifest("shinel")!!.edition, "original", "0", 0).also(store::save)
        val book = repository.allBooks.first { it.slug == "shinel" }
        rule.setContent {
            MaterialTheme {
                when (screen.value) {
                    "reader" -> ReaderScreen(
                        book, position.value!!, repository, store, 22, "paper", { position.value = it }, {}, {}, {}, { error(it) },
                        stats, NotebookStore(rule.activity), { screen.value = "notebook" }, ReaderAppearance(), {}, false,
                    )
                    "notebook" -> NotebookScreen(NotebookStore(rule.activity), {}, { position.value = it; screen.value = "reader" })
                    else -> ProgressScreen(repository, stats, {}, {})
                }
            }
        }
        page(rule, "В одном")
    }

    private fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun quoteWithNoteIsListedEditedKeptAndOpensItsPlace() {
        start()
        click("Далее →")
        page(rule, "Зимой")
        rule.runOnIdle { Selection.setSelection(pageView(rule)!!.text as Spannable, 6, 19) }
        click("Заметка")
        rule.onNodeWithText("Заметка").performTextInput("холодно")
        rule.onNode(hasText("В цитаты") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        click("Меню")
        click("Цитаты и заметки")
        rule.onNodeWithText("«старая шинель»").assertExists()
        rule.onNodeWithText("холодно").assertExists()
        rule.onNodeWithContentDescription("Заменить заметку").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNode(hasText("холодно") and hasClickAction()).performTextReplacement("пора к портному")
        click("Сохранить")
        assertEquals("пора к портному", NotebookStore(rule.activity).entries("шинель").single().note)
        rule.onNodeWithContentDescription("Открыть").performSemanticsAction(SemanticsActions.OnClick)
        page(rule, "старая шинель")
    }

    @Test
    fun readingTimeAndAFinishedBookShowOnTheProgressScreen() {
        start()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        rule.mainClock.advanceTimeBy(5_000)
        click("Далее →")
        page(rule, "Зимой")
        rule.waitUntil(5_000) { stats.summary().completedWorks == 1 }
        rule.runOnIdle { screen.value = "progress" }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Время в читалке")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("2 мин").assertExists()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Шинель"))
    }
}
