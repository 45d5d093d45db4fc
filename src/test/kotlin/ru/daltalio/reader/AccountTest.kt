package ru.daltalio.reader

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val session by lazy { SiteSession(compose.activity) }

    @After
    fun stop() = site.close()

    private fun show() = compose.setContent { Column { AccountPanel(session) } }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    private fun waitFor(text: String) = compose.waitUntil(30_000) {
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
}
