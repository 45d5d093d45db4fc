package ru.daltalio.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSQLiteConnection
import ru.daltalio.site.SiteServer

/**
 * Databases opened after this keep a rollback journal on disk with full syncs, a phone's defaults
 * (TRUNCATE and FULL), which the backup's one transaction over four files needs; Robolectric's own
 * defaults are MEMORY and OFF.
 */
fun openDatabasesAsAPhone() {
    ShadowSQLiteConnection.setDefaultJournalMode("TRUNCATE")
    ShadowSQLiteConnection.setDefaultSyncMode("FULL")
}

/**
 * The start (README): starts the site stand-in, launches MainActivity under Robolectric and reports
 * what the first screen shows, its text on the console and in target/start/first-screen.txt, and a
 * PNG of it in target/start/first-screen.png. Not one of the tests (surefire runs *Test classes);
 * run it with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val site = SiteServer().start()
    init { openDatabasesAsAPhone() }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        try {
            app.waitForIdle()
            val texts = mutableListOf<String>()
            fun collect(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.children.forEach(::collect)
            }
            collect(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            val out = File("target/start").apply { mkdirs() }
            File(out, "first-screen.txt").writeText(texts.joinToString("\n"))
            val view = app.activity.window.decorView
            val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(image))
            File(out, "first-screen.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("First screen:\n" + texts.joinToString("\n") + "\nImage: " + File(out, "first-screen.png").absolutePath)
        } finally {
            site.close()
        }
    }
}
