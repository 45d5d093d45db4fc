package ru.daltalio.reader

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.io.File

/**
 * Waits until [condition] holds. The app's recomposer learns of writes made off its frames (IO
 * results, the site's answers, new intents) through the global snapshot's apply notices, which
 * Robolectric's looper reset between tests can leave unsent; each try sends them.
 */
fun ComposeTestRule.waitApplied(timeoutMillis: Long = 30_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { Snapshot.sendApplyNotifications(); condition() }

/** A copy of the site stand-in's data that a test may change. */
fun siteDataCopy(): File = File.createTempFile("site", "").apply { delete(); File("stubs/site/data").copyRecursively(this) }
