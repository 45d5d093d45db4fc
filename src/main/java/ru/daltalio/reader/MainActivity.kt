/*
 * Turns launch and new intents into Compose state read by DaltalioApp. Notification extras become
 * a checked kind, slug and open-updates flag. An auth deep link bumps a counter when its flow
 * matches the pending social sign-in. Counters let the UI treat each intent as a new event even
 * when values repeat. Intents are parsed before setContent, and onNewIntent parses again and
 * always bumps notificationVersion.
 */
package ru.daltalio.reader

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    private var notificationSlug by mutableStateOf<String?>(null)
    private var notificationVersion by mutableIntStateOf(0)
    private var notificationOpenUpdates by mutableStateOf(false)
    /**
     * Empty string means no known push category was supplied.
     */
    private var notificationKind by mutableStateOf("")
    private var authReturnVersion by mutableIntStateOf(0)

    private fun handleAuthReturn(intent: Intent) {
        val data = intent.data ?: return
        if (data.scheme != "daltalio" || data.host != "auth" || data.path != "/complete") return
        val returnedFlow = data.getQueryParameter("flow")
        val expectedFlow = SiteSession(this).pendingSocial()?.optString("flow")
        // Only a matching flow counts as a return, so the UI reacts once per increment.
        if (returnedFlow == expectedFlow) authReturnVersion++
    }

    private fun handleNotification(intent: Intent) {
        // Unknown or missing kinds become an empty string rather than null.
        notificationKind = intent.getStringExtra("notificationKind")
            ?.takeIf { kind -> ReaderPushCategory.entries.any { it.topic == kind } }
            .orEmpty()
        notificationOpenUpdates = notificationKind == ReaderPushCategory.UPDATES.topic &&
            intent.getBooleanExtra("openUpdates", false)
        // An "open updates" notification does not carry a book slug.
        val slug = if (notificationOpenUpdates) null else intent.getStringExtra("slug")
        // A slug must start with a lowercase letter or digit and be 1–161 characters long;
        // "my-book_2" passes, "My Book" becomes null.
        notificationSlug = slug?.takeIf { currentValue ->
            Regex("[a-z0-9][a-z0-9_-]{0,160}").matches(currentValue)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        handleNotification(intent)
        // A plain launch with no notification data leaves the version at 0.
        if (notificationSlug != null || notificationKind.isNotBlank() || notificationOpenUpdates) {
            notificationVersion++
        }
        val repository = BookRepository(this)
        val readingStore = ReadingStore(this)
        val siteSession = SiteSession(this)
        handleAuthReturn(intent)
        setContent {
            DaltalioApp(
                repository,
                readingStore,
                siteSession,
                notificationSlug,
                notificationVersion,
                authReturnVersion,
                notificationOpenUpdates,
                notificationKind,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps later reads of intent in step with the newest one.
        setIntent(intent)
        handleNotification(intent)
        // Unlike onCreate, this bumps the version unconditionally.
        notificationVersion++
        handleAuthReturn(intent)
    }
}
