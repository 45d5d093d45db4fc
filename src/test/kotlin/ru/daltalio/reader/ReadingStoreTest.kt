/*
 * Checks that ReadingStore.latest picks the run with the newest updated time, not the one saved
 * last. run-b, updated at 2000, is saved before run-a, updated at 1000, yet latest returns run-b
 * with offset 40.
 */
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
    fun latestIsTheNewestRunNotTheLastSaved() {
        val store = ReadingStore(ApplicationProvider.getApplicationContext())
        store.save(ReadingPosition("shinel", "interactive", "e1", "run-b", "2", 40, updated = 2000))
        store.save(ReadingPosition("shinel", "interactive", "e1", "run-a", "0", 10, updated = 1000))
        val latest = store.latest("shinel", "interactive")!!
        assertEquals("run-b" to 40, latest.run to latest.offset)
        store.close()
    }
}
