/*
 * Holds ReaderApp and ReaderTest. ReaderApp, also used by NotebookTest, seeds a ReadingStore with
 * a position and the selected screen, book and mode, then launches MainActivity and finds the page
 * view. ReaderTest drives the offline reader on a temporary copy of the site data. It covers
 * paging from the details screen, search across the whole book, and interactive choices with a
 * recorded ending and a back preview. It also covers a tale whose world file is rewritten on the
 * server between opens, and bookmarks.
 */
package ru.daltalio.reader

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.daltalio.site.SiteServer
import java.io.File

/** The app, started on a screen and book as after a restart, with the reader's page view at hand. */
internal class ReaderApp(private val rule: ComposeTestRule) {
    val store = ReadingStore(ApplicationProvider.getApplicationContext())
    val repository = BookRepository(ApplicationProvider.getApplicationContext())
    lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: Activity

    /**
     * Builds a position at fragment "0", offset 0 of "shinel" in original mode, with the edition
     * taken from the bundled manifest. `!!` fails at once if that book is missing.
     */
    fun original() = ReadingPosition("shinel", "original", repository.manifest("shinel")!!.edition, "original", "0", 0)

    fun launch(screen: String, slug: String = "shinel", mode: String = "original", at: ReadingPosition? = null) {
        // A given position is saved before launch, so the app opens there; null leaves the store
        // as it is.
        at?.let(store::save)
        store.setting("selected", slug, true)
        store.setting("screen", screen, true)
        store.setting("mode", mode, true)
        // The scenario is kept so a test can close the activity and relaunch on another screen.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.waitForIdle()
    }

    /**
     * Same depth-first search for the first PageTextView, returning null when none is in the tree.
     */
    private fun find(view: View): PageTextView? = view as? PageTextView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)

    /**
     * Runs on the main thread once idle, and gives null until the reader's page view exists.
     */
    fun pageView() = rule.runOnIdle { find(activity.window.decorView) }

    /** Waits until the page shows text that starts as given. */
    fun page(start: String) = rule.waitApplied { pageView()?.text?.startsWith(start) == true }

    /**
     * Invokes the node's click action directly, without a touch gesture, so the node need not be
     * scrolled into view. substring lets a long list entry match by part of its text.
     */
    fun click(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Gives the latest saved place as a fragment-to-offset pair; `!!` fails when nothing is saved
     * for that slug and mode.
     */
    fun saved(slug: String = "shinel", mode: String = "original") = store.latest(slug, mode)!!.let { it.fragment to it.offset }
}

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Each test gets its own copy of the site data, so the world file rewritten in one test does
     * not reach the others.
     */
    private val data = siteDataCopy()
    private val site = SiteServer(data).start()
    private val app = ReaderApp(rule)

    @After
    fun stop() {
        // The server is closed before its data directory is deleted.
        site.close()
        data.deleteRecursively()
    }

    @Test
    fun originalOpensFromDetailsOnItsFirstPageAndPagesIntoTheNextFragment() {
        app.launch("details")
        app.click("Читать оригинал")
        app.page("В одном петербургском департаменте")
        app.click("Далее →")
        app.page("Зимой старая шинель")
        // Paging once from the first fragment saves fragment "1" at offset 0.
        assertEquals("1" to 0, app.saved())
    }

    @Test
    fun searchFindsAWordInALaterFragmentAndGoesThere() {
        app.launch("reader", at = app.original())
        app.page("В одном")
        app.click("Меню")
        app.click("Оригинал")
        app.click("Поиск")
        rule.onNodeWithText("Слова для поиска").performTextInput("петрович")
        app.click("Искать во всей книге")
        rule.waitApplied { rule.onAllNodesWithText("Найдено: 1").fetchSemanticsNodes().isNotEmpty() }
        app.click("Петрович", substring = true)
        app.page("Петрович сказал")
        // The hit lies in fragment "1", and the saved place moves to offset 50 there, not to the
        // fragment's start.
        assertEquals("1" to 50, app.saved())
    }

    @Test
    fun choiceMovesToItsTargetSceneWhoseEndingIsRecordedAndBackPreviewsTheTrail() {
        val slug = "skazka-o-tsare-saltane"
        val world = app.repository.story(slug)
        // A new run at the world's start is passed as the launch position, so it is saved before
        // the activity starts.
        app.launch("reader", slug, "interactive", app.store.newRun(slug, world.version, world.start))
        app.page("Три девицы пряли")
        app.click("Далее →")
        app.click("Выбрать младшую сестру")
        app.page("Царь выбрал младшую")
        assertEquals("svadba" to 0, app.saved(slug, "interactive"))
        // The ending is recorded off the main thread, so the first run listed for the slug is
        // polled until its ending is set.
        rule.waitApplied { app.store.runs(slug).first().ending == "bochka" }
        app.click("← Назад")
        app.page("Три девицы пряли")
        rule.onNodeWithText("Ранее прочитанный фрагмент").assertExists()
        // Going back only previews the earlier fragment, marked as read before; the saved place
        // stays at "svadba", offset 0.
        assertEquals("svadba" to 0, app.saved(slug, "interactive"))
    }

    @Test
    fun taleOpensTheSitesWorldAndKeepsItWhenTheSiteSendsABrokenOne() {
        val world = File(data, "catalog/worlds/skazka-o-tsare-saltane.json")
        // Its endings name their next scene as an explicit null.
        world.writeText(world.readText().replace("Три девицы", "Три сестрицы")
            .replace("\"actions\": [],", "\"actions\": [{\"action_id\": \"konets\", \"label\": \"Конец\", \"next_scene_id\": null}],"))
        app.launch("details", "skazka-o-tsare-saltane")
        app.click("Читать альтернативную версию")
        app.page("Три сестрицы пряли")
        // A choice leading to a missing scene: the site's world is refused and the saved one opens.
        world.writeText(world.readText().replace("Три сестрицы", "Две сестрицы")
            .replace("\"next_scene_id\": \"pir\"", "\"next_scene_id\": \"nigde\""))
        // Returns from the reader to the details screen.
        Espresso.pressBack()
        app.click("Продолжить своё прохождение")
        app.page("Три сестрицы пряли")
    }

    @Test
    fun bookmarkIsListedAndReopensItsPlace() {
        app.launch("reader", at = app.original().copy(fragment = "1"))
        app.page("Зимой")
        app.click("Меню")
        app.click("Добавить закладку")
        app.click("Закладка")
        app.click("← Назад")
        app.page("В одном")
        app.click("Меню")
        app.click("Добавить закладку")
        // The bookmark made in fragment "1" is found by its opening words and reopens there, saved
        // as fragment "1", offset 0.
        app.click("Зимой старая шинель", substring = true)
        app.page("Зимой")
        assertEquals("1" to 0, app.saved())
    }
}
