/*
 * Drives MainActivity under Robolectric through the profile's account panel, with a fresh
 * SiteServer for each test instance. Each test checks both the screen and the "site-session"
 * preferences, which the app and this test share. openAccount launches the activity and must run
 * before any other step. account renames the saved account on the server and waits for that name,
 * so the panel's check has finished before the test goes on. openedPage takes the browser intent
 * the app fired, and a test finishes a provider page by fetching its address with URL.readText.
 * The server is closed after each test.
 */
package ru.daltalio.reader

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.daltalio.site.SiteServer
import java.net.URL

/** The profile and the account panel, through the app as it starts, against the site stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    val app = createEmptyComposeRule()
    private val site = SiteServer().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Built on the application context, so it reads and writes the same preferences the app's UI
     * uses.
     */
    private val session = SiteSession(context)
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun stop() = site.close()

    /**
     * Opens a ReadingStore for a single read and closes it again. A setting that was never saved
     * reads as an empty string.
     */
    private fun setting(name: String) = ReadingStore(context).run { setting(name, "").also { close() } }

    /** Starts the app on the profile's account section. */
    private fun openAccount() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        app.onNodeWithText("Профиль").performClick()
        account()
    }

    /**
     * Opens the account section. The panel checks a saved account with the site as it opens; the
     * test waits for the name the site now gives, so that the check's answer undoes no later step.
     */
    private fun account() {
        // getValue throws if the server has no account with the saved id. The new name is how the
        // test can tell that the panel's refresh has arrived.
        val saved = session.profile()?.let { site.accounts.all.getValue(it.accountId) }?.apply { name = "Анна с сайта" }
        node("Аккаунт").performClick()
        if (saved != null) waitFor(saved.name)
    }

    // Nodes of the profile scroll into view; those of a dialog have nowhere to scroll.
    private fun node(text: String) = app.onNodeWithText(text).apply { runCatching { performScrollTo() } }

    private fun type(label: String, text: String) = node(label).performTextReplacement(text)

    private fun waitFor(text: String) = app.waitApplied { app.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun tickConsents() = listOf("Возрастной доступ", "Условия использования", "Обработка персональных данных")
        .forEach { app.onNodeWithContentDescription(it).performScrollTo().performClick() }

    /** The address the app last opened in the browser. */
    private fun openedPage(): String {
        var opened: Intent? = null
        // nextStartedActivity removes the intent it returns, so each call uses up one browser
        // launch.
        app.waitApplied { scenario.onActivity { opened = shadowOf(it).nextStartedActivity }; opened != null }
        return opened!!.dataString!!
    }

    /**
     * Creates the account through the session alone, skipping the form, and leaves the device
     * signed in before the app starts.
     */
    private fun registered() = session.register("reader@example.org", "secret-phrase", "Анна", accepted = true, ageConfirmed = true)

    @Test
    fun registrationThenSignOutAndSignIn() {
        openAccount()
        node("Регистрация").performClick()
        type("Email", "reader@example.org")
        type("Имя", "Анна")
        type("Пароль", "secret-phrase")
        type("Повторите пароль", "secret-phrase")
        tickConsents()
        node("Создать аккаунт").performClick()
        // The app takes the new account and starts its profile afresh: the menu names the reader.
        waitFor("Чтение и записи")
        node("Анна").assertExists()
        account()
        node("Выйти").performClick()
        waitFor("Войти или зарегистрироваться")
        // Signing out through the panel cleared the profile from the shared preferences.
        assertNull(session.profile())
        account()
        type("Email", "reader@example.org")
        type("Пароль", "secret-phrase")
        node("Войти").performClick()
        waitFor("Чтение и записи")
        // The name comes from the rename that account() made before signing out, which shows the
        // profile was loaded from the site again.
        assertEquals("Анна с сайта", session.profile()?.name)
    }

    @Test
    fun readerDetailsRejectAnAgeOf130AndSaveAValidCard() {
        registered()
        openAccount()
        node("Данные читательского билета").performClick()
        waitFor("Расскажите о себе")
        type("Возраст, лет", "130")
        node("Сохранить").performClick()
        // The message gives a range of 0 to 120, so 130 is refused before anything is saved.
        waitFor("Возраст должен быть от 0 до 120 лет")
        type("ФИО", "Анна Петровна")
        type("Возраст, лет", "42")
        node("Женский").performClick()
        node("Сохранить").performClick()
        waitFor("Данные профиля сохранены")
        // Reads from the site rather than the cache, so the card was stored on the server.
        assertEquals(ReaderDetails("Анна Петровна", "female", 42), session.refreshReaderDetails())
    }

    @Test
    fun deletingNeedsTheWordAndThePassword() {
        registered()
        openAccount()
        node("Отозвать согласие, выйти и закрыть аккаунт").performClick()
        type("Пароль", "wrong-pass")
        // A password alone leaves the button disabled; the confirmation word is also required.
        node("Удалить аккаунт").assertIsNotEnabled()
        type("Напишите УДАЛИТЬ", "УДАЛИТЬ")
        node("Удалить аккаунт").performClick()
        waitFor("Неверный пароль")
        type("Пароль", "secret-phrase")
        node("Удалить аккаунт").performClick()
        waitFor("Войти или зарегистрироваться")
        assertNull(session.profile())
        // No accounts remain on the server, so the deletion also took effect on the site.
        assertEquals(0, site.accounts.all.size)
    }

    @Test
    fun socialSignInCompletesAfterTheProviderPageAndTheReturnLink() {
        openAccount()
        node("Яндекс").performClick()
        // The first provider's page is opened but never fetched, so cancelling leaves no sign-in
        // behind.
        openedPage()
        node("Отменить вход").performClick()
        waitFor("Вход отменён")
        assertNull(session.pendingSocial())
        node("VK ID").performClick()
        val page = openedPage()
        app.onNodeWithText("Главная").performClick()
        // The provider page is fetched while the app shows the home tab, so the flow finishes on
        // the server away from the panel.
        URL(page).readText()
        fun returnLink(flow: String) = scenario.onActivity {
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse("daltalio://auth/complete?flow=$flow")))
        }
        // A return link whose flow does not match the pending one must leave the app on "library".
        returnLink("another-flow")
        // Flushes pending snapshot writes so that any reaction has been saved before the setting
        // is read.
        Snapshot.sendApplyNotifications()
        app.waitForIdle()
        assertEquals("library", setting("screen"))
        // The matching flow finishes sign-in and moves the app to the profile screen.
        returnLink(session.pendingSocial()!!.getString("flow"))
        app.waitApplied { setting("screen") == "profile" }
        node("Аккаунт").performClick()
        waitFor("Читатель vk")
        assertEquals(listOf("vk"), session.profile()?.providers)
    }

    @Test
    fun pendingConsentsAreAcceptedAndAnotherProviderIsLinked() {
        // Signs in with a provider through the session alone: start, fetch the page, finish. The
        // app therefore starts signed in, with consents still to accept.
        URL(session.beginSocial("vk", link = false)).readText()
        session.finishSocial()
        openAccount()
        node("Подтвердить на сайте").performClick()
        // The consent page opens in the browser with a return to /account.
        assertTrue(openedPage().endsWith("/legal/consent?next=/account"))
        tickConsents()
        node("Принять и продолжить").performClick()
        waitFor("Документы подтверждены")
        assertFalse(session.consentPending())
        node("Яндекс").performClick()
        URL(openedPage()).readText()
        waitFor("Вход подтверждён. Аккаунт общий с сайтом.")
        // Linking keeps the first provider, and the list holds both in the order they were added.
        assertEquals(listOf("vk", "yandex"), session.profile()?.providers)
    }
}
