/*
 * Tests the profile's backup panel in three cases. An encrypted export is restored into another
 * account's library, and a wrong password and a truncated file are both refused. An older
 * version-one copy is restored through MainActivity. Most tests host LibraryBackupPanel in a bare
 * ComponentActivity and switch the shown AccountLibrary through Compose state. File choice is
 * simulated by answering the activity-for-result that the panel starts, so pick works only after a
 * click that opens a picker.
 */
package ru.daltalio.reader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.Robolectric
import ru.daltalio.site.SiteServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryBackupTest {
    /**
     * An empty rule is used because the content is set on an activity that Robolectric builds, not
     * on one the rule launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Holds the activity whose started activities pick answers; the legacy test replaces it with a
     * MainActivity.
     */
    private var activity: ComponentActivity? = null
    /**
     * Built on first use, which also records it in activity.
     */
    private val host by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also { activity = it } }
    private val repo by lazy { BookRepository(host) }
    /**
     * Two separate libraries on the same host: one is filled before export and the other is left
     * empty to restore into.
     */
    private val phone by lazy { AccountLibrary(host, "user:phone") }
    private val fresh by lazy { AccountLibrary(host, "user:fresh") }
    /**
     * Compose state, so assigning another library recomposes the panel with it.
     */
    private var shown by mutableStateOf<AccountLibrary?>(null)
    /**
     * Kotlin runs this block in declaration order, after the lazy delegates above are set up and
     * before position is assigned.
     */
    init { openDatabasesAsAPhone() }
    private val position = ReadingPosition("shinel", "interactive", "e".repeat(64), "run-1", "scene-2", 14, 1_000)

    private fun show(library: AccountLibrary) {
        // Content is set only once; later calls just swap shown and wait for the recomposition.
        if (shown == null) host.setContent {
            // ProfileSections shows the panel in a scrolling column.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                shown?.let { LibraryBackupPanel(repo, it.reading, it.personal, it.stats, onChanged = {}, notebook = it.notebook) }
            }
        }
        shown = library
        compose.waitForIdle()
    }

    private fun await(text: String) = compose.waitApplied(60_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the document picker the panel opened with [file]. */
    private fun pick(file: File) {
        val activity = shadowOf(activity!!)
        // Waits until the panel has started an activity for result, then returns RESULT_OK with
        // the file's URI to that same intent.
        compose.waitApplied(60_000) { activity.peekNextStartedActivityForResult() != null }
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun open(file: File) {
        compose.onNodeWithText("Открыть резервную копию").performScrollTo().performClick()
        pick(file)
    }

    private fun restore() {
        // Restore asks for confirmation before writing anything, then reports success.
        await("Восстановить эту копию?")
        compose.onNodeWithText("Восстановить").performClick()
        await("Библиотека восстановлена")
    }

    @Test
    fun exportThenRestoreIntoAFreshLibrary() {
        phone.reading.save(position)
        phone.notebook.saveQuote(Book("shinel", "Шинель", "Н. В. Гоголь", "", "", "", "", "", false, true), position, 20, 26, "шинель", "заметка")
        phone.personal.toggleFavorite("shinel")
        val file = File(host.filesDir, "copy.mvb")
        show(phone)
        // The password must be typed twice before a file can be chosen.
        compose.onNodeWithText("Сохранить копию").performClick()
        compose.onNodeWithText("Пароль").performTextInput("пароль копии")
        compose.onNodeWithText("Повторите пароль").performTextInput("пароль копии")
        compose.onNodeWithText("Выбрать файл").performClick()
        pick(file)
        await("Защищённая копия сохранена")
        // The saved file must be in the encrypted format.
        assertTrue(BackupCipher.isEncrypted(file.readBytes()))

        show(fresh)
        open(file)
        await("Открыть защищённую копию")
        compose.onNodeWithText("Пароль").performTextInput("пароль копии")
        compose.onNodeWithText("Открыть").performClick()
        restore()
        // The restored library must hold the same reading position, the note on the quote and the
        // favourite.
        assertEquals(position, fresh.reading.latest("shinel", "interactive"))
        assertEquals("заметка", fresh.notebook.entries().single { it.quote == "шинель" }.note)
        assertTrue(fresh.personal.entries().single { it.slug == "shinel" }.favorite)
    }

    @Test
    fun aWrongPasswordAndADamagedFileAreRefused() {
        phone.personal.toggleFavorite("shinel")
        val backup = FullLibraryBackup(host, repo, phone.reading, phone.personal, phone.notebook, phone.stats)
        // Writes the encrypted copy directly, without the panel, so this test starts at opening
        // it.
        val file = File(host.filesDir, "copy.mvb").apply { writeBytes(BackupCipher.encrypt(backup.export(), "пароль копии".toCharArray())) }
        show(fresh)
        open(file)
        await("Открыть защищённую копию")
        compose.onNodeWithText("Пароль").performTextInput("чужой пароль")
        compose.onNodeWithText("Открыть").performClick()
        await("Неверный пароль или повреждённая копия")
        compose.onNodeWithText("Отмена").performClick()

        // A version-one header cut off inside the shelf array must be refused as incomplete,
        // leaving fresh with no entries.
        open(File(host.filesDir, "damaged.json").apply { writeText("""{"format":"daltalio-library","version":1,"shelf":[""") })
        await("Неполная резервная копия")
        assertTrue(fresh.personal.entries().isEmpty())
    }

    @Test
    fun aVersionOneCopyRestoresThroughTheLegacyAdapter() {
        // The server is started here because only this test runs MainActivity.
        val site = SiteServer().start()
        phone.personal.toggleFavorite("shinel")
        val file = File(host.filesDir, "old.json").apply { writeText(LibraryBackup.export(repo, phone.reading, phone.personal, phone.stats)) }
        // The activity is swapped so that pick answers the picker MainActivity opens.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.onNodeWithText("Профиль").performClick()
        compose.onNodeWithText("Мои данные и резервная копия").performScrollTo().performClick()
        open(file)
        await("Это старая копия")
        restore()
        site.close()
        // After the legacy restore, the favourite is read back from PersonalLibraryStore.
        assertTrue(PersonalLibraryStore(host).entries().single { it.slug == "shinel" }.favorite)
    }
}
