package ru.daltalio.reader

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

val Paper = Color(0xFFF8F2E6)
val Green = Color(0xFF28554B)
val Ink = Color(0xFF252D28)

@Composable
fun DaltalioApp(
    repo: BookRepository,
    store: ReadingStore,
    session: SiteSession,
    notificationSlug: String? = null,
    notificationVersion: Int = 0,
    authReturnVersion: Int = 0,
    openUpdates: Boolean = false,
    notificationKind: String = ""
) {
    val context = LocalContext.current
    val activationPrefs = remember { context.getSharedPreferences("library-accounts", Context.MODE_PRIVATE) }
    var profile by remember { mutableStateOf(session.profile()) }
    var activatedScope by remember { mutableStateOf(activatedScope(session, activationPrefs)) }
    // Rebuilt only when the scope changes, not on every profile refresh.
    val accountLibrary = remember(activatedScope) {
        AccountLibrary(context, activatedScope, store)
    }
    // Restarting this subtree whenever the scope or account identity changes drops any remembered
    // state in DaltalioContent, so one account's screen state never carries into another.
    key(activatedScope, profile?.accountId, profile?.email) {
        val readingStore = accountLibrary.reading
        val refreshAccountSession = remember(session, activationPrefs) {
            {
                // After first composition these two states change only here; a new scope rebuilds
                // AccountLibrary and restarts the key block above.
                profile = session.profile()
                activatedScope = activatedScope(session, activationPrefs)
            }
        }
        DaltalioContent(
            repository = repo,
            readingStore = readingStore,
            session = session,
            pendingBookSlug = notificationSlug,
            notificationRequestVersion = notificationVersion,
            authenticationReturnVersion = authReturnVersion,
            pendingSubscriptionsScreen = openUpdates,
            pendingNotificationKind = notificationKind,
            accountLibrary = accountLibrary,
            guestReadingStore = store,
            refreshAccountSession = refreshAccountSession
        )
    }
}

// Uses the account's own scope only once it has been activated; otherwise the guest scope.
private fun activatedScope(session: SiteSession, prefs: SharedPreferences): String {
    val scope = AccountLibrary.scope(session.profile())
    // A missing activation flag reads as false, so the account falls back to guest.
    return if (scope != "guest" && prefs.getBoolean("activated:$scope", false)) scope else "guest"
}
