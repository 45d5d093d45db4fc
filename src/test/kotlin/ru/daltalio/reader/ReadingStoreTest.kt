package ru.daltalio.reader

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReadingStoreTest {
    @Test
    fun savedPositionIsTheLatestOne() {
        val store = ReadingStore(ApplicationProvider.getApplicationContext())
        store.save(ReadingPosition("shinel", "original", "e1", "", "0", 10, updated = 1000))
        store.save(ReadingPosition("shinel", "original", "e1", "", "2", 40, updated = 2000))
        val latest = store.latest("shinel", "original")!!
        assertEquals("2" to 40, latest.fragment to latest.offset)
        store.close()
    }
}
