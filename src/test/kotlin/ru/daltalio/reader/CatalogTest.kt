package ru.daltalio.reader

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CatalogTest {
    private fun feed(vararg slugs: String) = JSONObject()
        .put("data", JSONArray(slugs.map { JSONObject().put("slug", it).put("title", it.uppercase()) }))

    @Test
    fun feedPolicyRejectsAMiscountedFeedAndADroppedWork() {
        val previous = feed("a", "b").put("manifests", JSONObject())
        val miscounted = feed("a", "b", "c").put("meta", JSONObject().put("count", 2))
        assertEquals("Сайт передал неполный каталог. Сохранена предыдущая библиотека.",
            assertThrows(IllegalArgumentException::class.java) { CatalogFeedPolicy.prepare(miscounted, previous, false) }.message)
        assertEquals("Сайт передал не все ранее доступные произведения. Сохранена предыдущая библиотека.",
            assertThrows(IllegalArgumentException::class.java) { CatalogFeedPolicy.prepare(feed("a", "c"), previous, false) }.message)
        assertEquals(3, CatalogFeedPolicy.prepare(feed("a", "b", "c"), previous, false).getJSONArray("data").length())
    }
}
