/*
 * Simulates two phones signed in to one account on a local SiteServer and checks that
 * LibrarySyncEngine carries reading positions, favourites and notes between them. Each Device
 * wraps the application context with its own storage names and builds its own AccountLibrary and
 * sync engine. Syncs run either by calling sync or by pressing the button in LibrarySyncPanel. The
 * last test signs in through MainActivity and checks that a guest shelf is moved into the account.
 */
package ru.daltalio.reader

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import ru.daltalio.site.SiteServer

@RunWith(RobolectricTestRunner::class)
class LibrarySyncTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Property initialisers run in order, so the server is up before the register call below
     * reaches it.
     */
    private val site = SiteServer().start()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val session = SiteSession(app)
    /**
     * Registers one account with the site and keeps its id, with a "user:" prefix, as the library
     * key.
     */
    private val account = "user:" + session.register("reader@example.org", "secret-phrase", "Анна", accepted = true, ageConfirmed = true).accountId
    private val repo = BookRepository(app)
    /**
     * A 64-character edition id made of one repeated letter.
     */
    private val edition = "e".repeat(64)

    /** One phone: its own database files and preferences, signed in to the same account. */
    private inner class Device(private val label: String) : ContextWrapper(app) {
        // Prefixing the label gives each Device its own database files and preferences. Without it
        // both would share one store, and nothing would need to travel through the site.
        override fun getDatabasePath(name: String) = super.getDatabasePath("$label-$name")
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("$label-$name", mode)
        val library = AccountLibrary(this, account)
        // The engine is built after library, which it uses, and is switched on at once.
        val engine = LibrarySyncEngine(this, session, library, LibraryCloudAdapter(this, library, repo, label)).also { it.enabled = true }
    }

    @After
    fun stop() = site.close()

    private fun showAndSync(engine: LibrarySyncEngine, expected: String) {
        // Each call builds a new activity to host the panel, then presses sync and waits for the
        // status text.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) { LibrarySyncPanel(engine) }
        }
        click("Синхронизировать сейчас")
        await(expected)
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun await(text: String) = compose.waitApplied {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun positionAndFavouriteReachTheOtherPhone() {
        val first = Device("a")
        val second = Device("b")
        first.library.reading.save(ReadingPosition("shinel", "interactive", edition, "run-1", "scene-2", 14, 1_000))
        first.library.personal.toggleFavorite("shinel")
        // Calling sync directly returns the status text.
        assertEquals("Библиотека синхронизирована", first.engine.sync())
        showAndSync(second.engine, "Библиотека синхронизирована")
        // The second phone now has the position at scene-2 and the favourite.
        assertEquals("scene-2", second.library.reading.latest("shinel", "interactive")?.fragment)
        assertTrue(second.library.personal.entries().single { it.slug == "shinel" }.favorite)
    }

    @Test
    fun aNoteChangedOnBothPhonesResolvesToTheChosenSide() {
        val first = Device("a")
        val second = Device("b")
        val book = Book("shinel", "Шинель", "Н. В. Гоголь", "", "", "", "", "", false, true)
        first.library.notebook.saveQuote(book, ReadingPosition("shinel", "interactive", edition, "run-1", "scene-2", 0), 5, 11, "шинель", "первая")
        // Both phones sync once so that each holds the same note before it is edited.
        first.engine.sync()
        second.engine.sync()
        first.library.notebook.editNote(first.library.notebook.entries().single().id, "с первого")
        second.library.notebook.editNote(second.library.notebook.entries().single().id, "со второго")
        // The first phone uploads its edit first, so the second phone's sync finds one conflict.
        first.engine.sync()
        showAndSync(second.engine, "Требуют выбора: 1")
        click("Цитата и заметка · Шинель")
        // Taking the site's side keeps the first phone's text and empties the conflict list.
        compose.onNodeWithText("Выбрать с сайта").performClick()
        await("Библиотека синхронизирована")
        assertEquals("с первого", second.library.notebook.entries().single().note)
        assertTrue(second.engine.conflicts().isEmpty())
    }

    @Test
    fun theGuestShelfIsImportedOnSignIn() {
        // A favourite is saved as a guest before sign-in; use closes the store.
        PersonalLibraryStore(app).use { it.toggleFavorite("shinel") }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Профиль").performClick()
        click("Аккаунт")
        // Joining the guest records asks for confirmation. The import is then flagged per account
        // in the library-import preferences.
        click("Присоединить мои записи")
        compose.onNodeWithText("Присоединить").performClick()
        // The app then opens the account's own library.
        compose.waitApplied { app.getSharedPreferences("library-import", 0).getBoolean(account, false) }
        // The favourite from the guest shelf must be found in the account's own library.
        AccountLibrary(app, account).use { assertTrue(it.personal.entries().single { entry -> entry.slug == "shinel" }.favorite) }
    }
}
