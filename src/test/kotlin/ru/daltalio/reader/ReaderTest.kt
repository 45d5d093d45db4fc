package ru.daltalio.reader

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReaderTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val repository by lazy { BookRepository(rule.activity) }
    private val store by lazy { ReadingStore(rule.activity) }
    private val position = mutableStateOf<ReadingPosition?>(null)
    private val errors = mutableListOf<String>()

    private fun open(start: ReadingPosition) {
        position.value = start.also(store::save)
        rule.setContent {
            MaterialTheme {
                position.value?.let { shown ->
                    ReaderScreen(
                        repository.allBooks.first { it.slug == shown.slug }, shown, repository, store, 22, "paper",
                        { position.value = it }, {}, {}, {}, { errors += it }, ReadingStats(rule.activity),
                        NotebookStore(rule.activity), {}, ReaderAppearance(), {}, false,
                    )
                }
            }
        }
    }

    private fun openOriginal() = open(ReadingPosition("shinel", "original", repository.manifest("shinel")!!.edition, "original", "0", 0))

    private fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun saved(slug: String, mode: String) = store.latest(slug, mode)!!.let { it.fragment to it.offset }

    @Test
    fun originalOpensOnItsFirstPageAndPagesIntoTheNextFragment() {
        openOriginal()
        page(rule, "В одном петербургском департаменте")
        click("Далее →")
        page(rule, "Зимой старая шинель")
        assertEquals("1" to 0, saved("shinel", "original"))
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun searchFindsAWordInALaterFragmentAndGoesThere() {
        openOriginal()
        page(rule, "В одном")
        click("Меню")
        click("Оригинал")
        click("Поиск")
        rule.onNodeWithText("Слова для поиска").performTextInput("петрович")
        click("Искать во всей книге")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Найдено: 1").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Петрович", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        page(rule, "Петрович сказал")
        assertEquals("1" to 50, saved("shinel", "original"))
    }

    @Test
    fun choiceMovesToItsTargetSceneWhoseEndingIsRecordedAndBackPreviewsTheTrail() {
        val world = repository.story("skazka-o-tsare-saltane")
        open(store.newRun("skazka-o-tsare-saltane", world.version, world.start))
        page(rule, "Три девицы пряли")
        click("Далее →")
        click("Выбрать младшую сестру")
        page(rule, "Царь выбрал младшую")
        assertEquals("svadba" to 0, saved("skazka-o-tsare-saltane", "interactive"))
        rule.waitUntil(5_000) { store.runs("skazka-o-tsare-saltane").first().ending == "bochka" }
        click("← Назад")
        page(rule, "Три девицы пряли")
        rule.onNodeWithText("Ранее прочитанный фрагмент").assertExists()
        assertEquals("svadba" to 0, saved("skazka-o-tsare-saltane", "interactive"))
    }

    @Test
    fun bookmarkIsListedAndReopensItsPlace() {
        openOriginal()
        page(rule, "В одном")
        click("Далее →")
        page(rule, "Зимой")
        click("Меню")
        click("Добавить закладку")
        click("Закладка")
        click("← Назад")
        page(rule, "В одном")
        click("Меню")
        click("Добавить закладку")
        rule.onNodeWithText("Зимой старая шинель", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        page(rule, "Зимой")
        assertEquals("1" to 0, saved("shinel", "original"))
    }
}

private fun find(view: View): PageTextView? = view as? PageTextView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)

/** The reader's page view in the activity. */
internal fun pageView(rule: androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, out ComponentActivity>) =
    rule.runOnIdle { find(rule.activity.window.decorView) }

/** Waits until the page shows text that starts as given. */
internal fun page(rule: androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, out ComponentActivity>, start: String) =
    rule.waitUntil(5_000) { pageView(rule)?.text?.startsWith(start) == true }
