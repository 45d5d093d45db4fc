package ru.daltalio.reader

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.daltalio.site.SiteServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OnlineReaderTest {
    private val site = SiteServer().start()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val store = ReadingStore(context)
    private val online = OnlineStoryRepository(context, SiteSession(context), store)

    @After
    fun stop() = site.close()

    @Test
    fun startedStoryContinuesAndChoosesAndKeepsItsHistory() {
        val first = online.start("pikovaya-dama", "Лиза", "fem")
        assertTrue(first.text, first.text.contains("Лиза не брала карт"))
        assertEquals("continue", first.action)
        val second = online.advance(first)
        assertEquals("choice", second.action)
        val third = online.advance(second, "k-domu-grafini")
        assertTrue(third.text.contains("Лиза стояла"))
        assertEquals(listOf(null, "Пойти к дому графини", null), online.history(first.sessionId).map { it.choice })
        assertEquals(second.key, online.previous(third.position())!!.key)
        assertEquals(third.key, online.refresh(second.position(40)).key)
    }
}
