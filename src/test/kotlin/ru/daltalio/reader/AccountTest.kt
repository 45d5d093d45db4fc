package ru.daltalio.reader

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.daltalio.site.SiteServer
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w400dp-h1600dp")
class AccountTest {
    private val site = SiteServer().start()

    @get:Rule
    val compose = createEmptyComposeRule()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val session = SiteSession(activity)

    @After
    fun stop() = site.close()

    private fun show() = activity.setContent { Column { AccountPanel(session) } }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun registered() = session.register("reader@example.org", "secret-pass", "Анна", accepted = true, ageConfirmed = true)

    @Test
    fun registrationThenSignOutAndSignIn() {
        show()
        click("Регистрация")
        type("Email", "reader@example.org")
        type("Имя", "Анна")
        type("Пароль", "secret-pass")
        type("Повторите пароль", "secret-pass")
        listOf("Возрастной доступ", "Условия использования", "Обработка персональных данных")
            .forEach { compose.onNodeWithContentDescription(it).performClick() }
        click("Создать аккаунт")
        waitFor("Аккаунт создан. С этим email и паролем можно войти на сайт.")
        assertEquals(false, session.consentPending())
        click("Выйти")
        waitFor("Вы вышли из аккаунта")
        assertNull(session.profile())
        click("Вход")
        type("Пароль", "secret-pass")
        click("Войти")
        waitFor("Вход подтверждён сайтом")
        assertEquals("Анна", session.profile()?.name)
    }

    @Test
    fun readerDetailsRejectAnAgeOf130AndSaveAValidCard() {
        registered()
        show()
        click("Данные читательского билета")
        waitFor("Расскажите о себе")
        type("Возраст, лет", "130")
        click("Сохранить")
        waitFor("Возраст должен быть от 0 до 120 лет")
        type("ФИО", "Анна Петровна")
        type("Возраст, лет", "42")
        click("Женский")
        click("Сохранить")
        waitFor("Данные профиля сохранены")
        assertEquals(ReaderDetails("Анна Петровна", "female", 42), session.refreshReaderDetails())
    }

    @Test
    fun deletingNeedsTheWordAndThePassword() {
        registered()
        show()
        click("Отозвать согласие, выйти и закрыть аккаунт")
        type("Пароль", "wrong-pass")
        compose.onNodeWithText("Удалить аккаунт").assertIsNotEnabled()
        type("Напишите УДАЛИТЬ", "УДАЛИТЬ")
        click("Удалить аккаунт")
        waitFor("Неверный пароль")
        type("Пароль", "secret-pass")
        click("Удалить аккаунт")
        waitFor("Аккаунт удалён")
        assertNull(session.profile())
        assertEquals(0, site.accounts.all.size)
    }

    @Test
    fun socialSignInCompletesAfterTheProviderPage() {
        show()
        click("VK ID")
        compose.waitUntil(5_000) { session.pendingSocial() != null }
        click("Отменить вход")
        waitFor("Вход отменён")
        assertNull(session.pendingSocial())
        click("Яндекс")
        compose.waitUntil(5_000) { session.pendingSocial() != null }
        val page = shadowOf(activity).nextStartedActivity.data.toString()
        URL(page).readText()
        waitFor("Вход подтверждён. Аккаунт общий с сайтом.")
        assertEquals(listOf("yandex"), session.profile()?.providers)
    }
}
