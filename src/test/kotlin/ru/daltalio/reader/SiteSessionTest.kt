/*
 * Registers an account on the local site server, signs out, and then logs in with the wrong
 * password. The test expects an IllegalStateException carrying the site's own message, and no
 * profile afterwards.
 */
package ru.daltalio.reader

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.daltalio.site.SiteServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SiteSessionTest {
    private val site = SiteServer().start()
    private val session = SiteSession(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = site.close()

    @Test
    fun wrongPasswordFailsWithTheSiteMessage() {
        // The 13-character password passes the server's 12-character minimum. Both consent flags
        // must be true, or registration is refused.
        session.register("reader@example.org", "secret-phrase", "Анна", accepted = true, ageConfirmed = true)
        session.logout()
        val failure = assertThrows(IllegalStateException::class.java) { session.login("reader@example.org", "wrong-pass") }
        // The message is the text of the server's 401 answer, so login passes the site's wording
        // through unchanged.
        assertEquals("Неверная почта или пароль", failure.message)
        assertNull(session.profile())
    }
}
