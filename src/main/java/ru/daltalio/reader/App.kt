/*
 * Runs the reader app's Compose root. DaltalioApp picks the library scope for the signed-in
 * account and rebuilds everything beneath a key whenever that scope or the account identity
 * changes. DaltalioContent seeds its screen state from the store's saved settings. It starts the
 * background work: catalog refresh, the once-a-minute sync, keep-awake and notification routing.
 * It then builds the theme and hands all the state holders to DaltalioBody, which picks a screen
 * from screen.value. Navigation goes through navigate, back, open, resume and the story helpers.
 * These change the shared MutableState holders, save "screen", "selected" and "mode" to the store,
 * and bump revision so that screens taking it as a parameter reload.
 */
package ru.daltalio.reader

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Paper is the light theme's background and surface unless the theme is "white", and
 * SectionBackground also receives it. Green is the light scheme's primary, and Ink is its
 * onSurface.
 */
val Paper = Color(0xFFF8F2E6)
val Green = Color(0xFF28554B)
val Ink = Color(0xFF252D28)

/**
 * Takes the activity's inputs: the book repository, the guest reading store, the site session and
 * the notification or update signals. The version numbers act as triggers, so the effects below
 * compare them and react only when they change.
 */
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
    // These are the same "library-accounts" preferences in which guestImportPanelContent records
    // the "activated:" flag for each account.
    val activationPrefs = remember { context.getSharedPreferences("library-accounts", Context.MODE_PRIVATE) }
    // profile and activatedScope are state, so refreshAccountSession can replace them and make the
    // key block below restart.
    var profile by remember { mutableStateOf(session.profile()) }
    var activatedScope by remember { mutableStateOf(activatedScope(session, activationPrefs)) }
    // A new AccountLibrary is built only when the activated scope changes. Switching between two
    // accounts that are both unactivated keeps the guest library.
    val accountLibrary = remember(activatedScope) {
        AccountLibrary(context, activatedScope, store)
    }
    // Restarting this subtree whenever the scope or account identity changes drops any remembered
    // state in DaltalioContent, so one account's screen state never carries into another.
    key(activatedScope, profile?.accountId, profile?.email) {
        // Every screen under this key reads and writes settings through the activated library's
        // store, not the guest store passed in.
        val readingStore = accountLibrary.reading
        // refreshAccountSession re-reads the profile and the activated scope. If either differs,
        // the key above restarts DaltalioContent. It reaches ProfileScreen and the guest import
        // panel as onAccountChanged.
        val refreshAccountSession = remember(session, activationPrefs) {
            {
                profile = session.profile()
                activatedScope = activatedScope(session, activationPrefs)
            }
        }
        // guestStore stays the store passed into DaltalioApp, so the import panel can still read
        // the guest library after an account is active.
        DaltalioContent(
            repo = repo,
            store = readingStore,
            session = session,
            notificationSlug = notificationSlug,
            notificationVersion = notificationVersion,
            authReturnVersion = authReturnVersion,
            openUpdates = openUpdates,
            notificationKind = notificationKind,
            library = accountLibrary,
            guestStore = store,
            onAccountChanged = refreshAccountSession
        )
    }
}

// Uses the account's own scope only once it has been activated; otherwise the guest scope.
private fun activatedScope(session: SiteSession, prefs: SharedPreferences): String {
    val scope = AccountLibrary.scope(session.profile())
    // A signed-in scope whose "activated:" flag has never been set still yields "guest". The
    // account keeps reading the guest library until guestImportPanelContent stores that flag.
    return if (scope != "guest" && prefs.getBoolean("activated:$scope", false)) scope else "guest"
}

/**
 * Holds all app-wide UI state for one account scope, runs the effects that refresh, sync and route
 * notifications, and then builds the themed body. Each piece of state is created once per key of
 * DaltalioApp.
 */
@Composable
private fun DaltalioContent(repo: BookRepository, store: ReadingStore, session: SiteSession, notificationSlug: String?, notificationVersion: Int, authReturnVersion: Int, openUpdates: Boolean, notificationKind: String?, library: AccountLibrary, guestStore: ReadingStore, onAccountChanged: () -> Unit) {
    // screen and selected start from what navigate last saved, so the app reopens on the same
    // screen and book.
    val screen = remember { mutableStateOf(store.setting("screen", "library")) }
    val selected = remember { mutableStateOf(store.setting("selected", "shinel")) }
    // The starting position is the newest saved place of the selected book in the last saved mode.
    // It can be null, and the reader is then not shown even when screen is "reader".
    val position = remember { mutableStateOf(store.latest(selected.value, store.setting("mode", "original"))) }
    val theme = remember { mutableStateOf(store.setting("theme", "paper")) }
    // A saved font outside 12..30 is clamped, and text that is not a number falls back to 22. For
    // example, "40" gives 30 and "x" gives 22, the same range setFont enforces.
    val font = remember { mutableIntStateOf(store.setting("font", "22").toIntOrNull()?.coerceIn(12, 30) ?: 22) }
    val keepAwake = remember { mutableStateOf(store.setting("keep-awake", "off") == "on") }
    val sectionBackground = remember { mutableStateOf(store.setting("section-background", "plain")) }
    // revision is the shared reload counter. navigate, back, a successful catalog refresh, each
    // sync pass and shelf changes bump it, and screens and seenDates are keyed on its value.
    val revision = remember { mutableIntStateOf(0) }
    val openedBook = remember { mutableStateOf<Book?>(null) }
    val backupBusy = remember { mutableStateOf(false) }
    val cascadeScreen = remember { mutableStateOf<String?>(null) }
    val refreshTick = remember { mutableIntStateOf(0) }
    val readerError = remember { mutableStateOf<String?>(null) }
    // catalogCheckedAt is the saved time the last refresh finished, so it survives restarts.
    val catalogCheckedAt = remember { mutableLongStateOf(store.setting("catalog-last-checked", "0").toLongOrNull() ?: 0L) }
    val updating = remember { mutableStateOf(false) }
    val catalogStatus = remember { mutableStateOf("Сохранённый каталог доступен офлайн") }
    // lastRefreshAttempt lives only in memory and starts at 0, so the first refreshCatalog after
    // launch always passes the five-minute throttle.
    val lastRefreshAttempt = remember { mutableLongStateOf(0L) }
    val previewPosition = remember { mutableStateOf<ReadingPosition?>(null) }
    // handledNotification starts at -1, so any notificationVersion counts as not yet handled until
    // the notification effect records it.
    var handledNotification by remember { mutableIntStateOf(-1) }
    // seenMap is a snapshot map handed to DaltalioBody, so writes to it recompose whoever reads
    // it.
    val seenMap = remember { mutableStateMapOf<String, Boolean>() }
    val syncGuard = remember { AtomicBoolean(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val sheetOpen = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Five tabs share the width, with 4dp taken off each and a floor of 40dp. A 360dp screen gives
    // 360/5-4 = 68dp per label, and a 200dp screen gives 36, which is raised to 40.
    val navSize = (configuration.screenWidthDp / 5f - 4f).coerceAtLeast(40f).dp
    val newsRepository = remember { NewsRepository(context) }
    val onlineRepository = remember(store) { OnlineStoryRepository(context, session, store) }
    val stats = library.stats
    val personal = library.personal
    val notebook = library.notebook
    // The device id is generated once. commit() writes it synchronously, so every later
    // composition and launch reads back the same id.
    val deviceId = remember {
        val settings = context.getSharedPreferences("library-device", Context.MODE_PRIVATE)
        val saved = settings.getString("id", null)
        saved ?: UUID.randomUUID().toString().also { settings.edit().putString("id", it).commit() }
    }
    // Each cloud adapter and sync engine is bound to one AccountLibrary. The pair below is rebuilt
    // whenever the activated library changes.
    fun adapterFor(scope: AccountLibrary) = LibraryCloudAdapter(context, scope, repo, deviceId)
    fun engineFor(scope: AccountLibrary, cloud: LibraryCloudAdapter) = LibrarySyncEngine(context, session, scope, cloud)
    val adapter = remember(library) { adapterFor(library) }
    val engine = remember(library) { engineFor(library, adapter) }
    // accountScope comes from the current profile whether or not it is activated, so it can differ
    // from library.accountKey.
    val accountScope = AccountLibrary.scope(session.profile())
    // When the profile's scope is already the activated one, the same library is reused. Otherwise
    // a separate AccountLibrary is opened for that scope on top of the guest store, so the profile
    // screen and the import panel can work on the account before it is activated.
    val accountLibrary = remember(accountScope, library) {
        if (accountScope == library.accountKey) library else AccountLibrary(context, accountScope, guestStore)
    }
    val accountAdapter = remember(accountLibrary) { adapterFor(accountLibrary) }
    val accountEngine = remember(accountLibrary) { engineFor(accountLibrary, accountAdapter) }
    // The foreground update check and the review prompt are told whether the library screen is
    // showing.
    val updates = rememberAppUpdates(context)
    AppUpdateForegroundCheck(updates, screen.value == "library")
    AppReviewPrompt(store, stats, screen.value == "library")
    val moods = remember { MoodRepository(context) }
    val appearance = remember { mutableStateOf(ReaderAppearance.load(store)) }
    val navigation = remember { AppNavigation(store) }
    // seenDates is read again each time revision changes, so catalog badges follow the latest
    // refresh.
    val seenDates = remember(revision.intValue) { personal.seenDates() }
    // saveHolder keeps each screen's saveable state while another screen is shown; paddedContent
    // picks the key.
    val saveHolder = rememberSaveableStateHolder()

    // Runs once per personal store, on the IO dispatcher, so the catalog walk stays off the main
    // thread.
    LaunchedEffect(personal) { withContext(Dispatchers.IO) { loadPersonalLibrary(personal, repo) } }
    // The screen-on flag is added only for the reader with keep-awake on. onDispose clears it
    // whenever either key changes, and the effect adds it back if both conditions still hold, so
    // leaving the reader or switching the option off removes it. The context is cast to
    // ComponentActivity, so this composable must run inside one.
    DisposableEffect(screen.value, keepAwake.value) {
        val activity = context as ComponentActivity
        if (screen.value == "reader" && keepAwake.value) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    // Opening the library or catalog asks for a refresh. refreshCatalog itself skips the request
    // when the last attempt was under five minutes ago.
    LaunchedEffect(screen.value) {
        if (screen.value == "library" || screen.value == "catalog") refreshCatalog(scope, updating, lastRefreshAttempt, repo, store, session, personal, revision, catalogStatus, catalogCheckedAt)
    }
    // Each return to the foreground also requests a refresh under the same throttle. The observer
    // is removed when the context changes or the composable leaves.
    DisposableEffect(context) {
        val owner = (context as ComponentActivity).lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshCatalog(scope, updating, lastRefreshAttempt, repo, store, session, personal, revision, catalogStatus, catalogCheckedAt)
        }
        owner.addObserver(observer)
        onDispose { owner.removeObserver(observer) }
    }
    // A positive authReturnVersion opens the profile screen. Each new version value runs the
    // effect again.
    LaunchedEffect(authReturnVersion) { if (authReturnVersion > 0) navigate(navigation, store, selected, backupBusy, screen, position, revision, previewPosition, "profile", pushHistory = true) }
    // An update request wins and opens settings with a forced check. Otherwise a news or releases
    // notification that carries no book opens the news screen.
    LaunchedEffect(notificationVersion, openUpdates, notificationKind) {
        if (openUpdates) {
            navigate(navigation, store, selected, backupBusy, screen, position, revision, previewPosition, "settings", pushHistory = true)
            updates.check(true)
        } else if (notificationVersion > 0 && notificationSlug == null && notificationKind in listOf("news", "releases")) navigate(navigation, store, selected, backupBusy, screen, position, revision, previewPosition, "news", pushHistory = true)
    }
    // Вне экрана чтения библиотека синхронизируется раз в минуту, пока приложение на переднем плане.
    LaunchedEffect(engine, screen.value) {
        // The effect is keyed on screen.value, so each move to a non-reader screen restarts the
        // loop and syncs at once. In the reader the loop does not run at all.
        if (screen.value == "reader") return@LaunchedEffect
        while (true) {
            // A pass runs only when the engine is enabled and the activity is at least RESUMED.
            // The 60-second wait follows either way.
            if (engine.enabled && (context as ComponentActivity).lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // Any failure of a pass is swallowed, and revision is bumped only after a pass
                // completes.
                try { withContext(Dispatchers.IO) { runSync(engine) }; revision.intValue += 1 } catch (_: Throwable) {}
            }
            delay(60_000)
        }
    }
    // A notification for a book opens its details once per notificationVersion, and only if the
    // catalog has the book. Because revision is a key, a book that arrives with a later catalog
    // refresh still opens then.
    LaunchedEffect(notificationSlug, notificationVersion, revision.intValue) { if (notificationSlug != null && handledNotification != notificationVersion && repo.allBooks.any { it.slug == notificationSlug }) { handledNotification = notificationVersion; details(navigation, store, selected, backupBusy, screen, position, revision, previewPosition, notificationSlug) } }
    // Theme values: "night" selects the dark scheme, "white" the light scheme on white, and
    // anything else the light scheme on Paper.
    val isNight = theme.value == "night"
    val palette = if (isNight) darkColorScheme(primary = Color(0xFFB8DAC8), secondaryContainer = Color(0xFF315347), onSecondaryContainer = Color(0xFFE1EEE6), background = Color(0xFF18221F), surface = Color(0xFF18221F), surfaceVariant = Color(0xFF31463A), onSurfaceVariant = Color(0xFFBED0C3), surfaceContainerHigh = Color(0xFF28342E), surfaceContainerHighest = Color(0xFF31463A))
    else lightColorScheme(primary = Green, secondaryContainer = Color(0xFFDFEBE0), onSecondaryContainer = Green, background = if (theme.value == "white") Color.White else Paper, surface = if (theme.value == "white") Color.White else Paper, onSurface = Ink, surfaceVariant = Color(0xFFE6E8DD), onSurfaceVariant = Color(0xFF536157), outline = Color(0xFF667A6B), outlineVariant = Color(0xFFD8DFD4), surfaceContainerHigh = Color(0xFFF1EFE6), surfaceContainerHighest = Color(0xFFE8E5D9))
    // The site backdrop appears only when the setting is "site" and the current screen has a
    // background asset; other screens keep the plain surface.
    val siteBackdrop = sectionBackground.value == "site" && sectionBackgroundAsset(screen.value) != null
    // Runs after every successful composition. Status-bar icons go light over night or the
    // backdrop, while navigation-bar icons follow only the night theme.
    SideEffect {
        val activity = context as ComponentActivity
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        controller.isAppearanceLightStatusBars = !isNight && !siteBackdrop
        controller.isAppearanceLightNavigationBars = !isNight
    }
    // На фоне раздела сайта палитра переходит на светлый текст по тёмным поверхностям.
    val readableColors = if (siteBackdrop) palette.copy(primary = Color(0xFFE0EEE3), onPrimary = Green, onBackground = Color.White, surface = Color(0xFF23312B), onSurface = Color.White, surfaceVariant = Color(0xFF304239), onSurfaceVariant = Color(0xFFEBECE8), outline = Color(0xFFD0DCD3), outlineVariant = Color(0xFF789084), surfaceContainerHigh = Color(0xFF23312B), surfaceContainerHighest = Color(0xFF304239)) else palette
    // Only the three larger headline and title styles are overridden with a serif face; the others
    // keep the Material defaults.
    val typography = Typography(
        headlineLarge = TextStyle(fontFamily = FontFamily.Serif, fontSize = 32.sp, lineHeight = 38.sp),
        headlineMedium = TextStyle(fontFamily = FontFamily.Serif, fontSize = 28.sp, lineHeight = 34.sp),
        titleLarge = TextStyle(fontFamily = FontFamily.Serif, fontSize = 24.sp, lineHeight = 30.sp),
    )
    // На фоне раздела сайта тексту добавляется тень.
    val readabilityShadow = Shadow(Color.Black.copy(alpha = 0.9f), Offset(0f, 1f), 5f)
    // Every style that body, title and label text use gets the same shadow. The plain typography
    // is still passed on for the bottom bar.
    val legibleType = if (siteBackdrop) typography.run {
        copy(
            headlineLarge = headlineLarge.copy(shadow = readabilityShadow), headlineMedium = headlineMedium.copy(shadow = readabilityShadow),
            titleLarge = titleLarge.copy(shadow = readabilityShadow), titleMedium = titleMedium.copy(shadow = readabilityShadow),
            titleSmall = titleSmall.copy(shadow = readabilityShadow), bodyLarge = bodyLarge.copy(shadow = readabilityShadow),
            bodyMedium = bodyMedium.copy(shadow = readabilityShadow), bodySmall = bodySmall.copy(shadow = readabilityShadow),
            labelLarge = labelLarge.copy(shadow = readabilityShadow), labelMedium = labelMedium.copy(shadow = readabilityShadow),
            labelSmall = labelSmall.copy(shadow = readabilityShadow),
        )
    } else typography
    // The themed body receives both the adjusted and the plain palette and typography, and
    // DaltalioBody decides which parts use which.
    MaterialTheme(colorScheme = readableColors, typography = legibleType) {
        DaltalioBody(
            siteBackdrop, repo, palette, isNight, readableColors, screen, navigation, store,
            onlineRepository, stats, scope, session, notebook, backupBusy, selected, revision,
            position, previewPosition, font, theme, sheetOpen, openedBook, menuOpen, appearance,
            typography, navSize, saveHolder, personal, seenDates, syncGuard, moods, newsRepository,
            updates, guestStore, seenMap, library, engine, onAccountChanged, catalogStatus, updating,
            lastRefreshAttempt, catalogCheckedAt, cascadeScreen, refreshTick, readerError, keepAwake,
            sectionBackground, context, accountLibrary, deviceId, accountEngine, accountScope,
        )
    }
}

/**
 * These one-line readers and the assign helpers below read or set one state holder's value. The
 * navigation functions go through them.
 */
private fun readScreen(screen: MutableState<String>) = screen.value

internal fun readSelected(selected: MutableState<String>) = selected.value

private fun readPosition(position: MutableState<ReadingPosition?>) = position.value

private fun readTheme(theme: MutableState<String>) = theme.value

private fun readFont(font: MutableIntState) = font.intValue

private fun readLoading(loading: MutableState<Boolean>) = loading.value

private fun assignLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun readQuery(query: MutableState<String>) = query.value

private fun readRevision(revision: MutableIntState) = revision.intValue

private fun readNotice(notice: MutableState<String?>) = notice.value

private fun readBusy(busy: MutableState<Boolean>) = busy.value

private fun assignBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun readRunLabel(label: MutableState<String?>) = label.value

private fun readCounter(counter: MutableIntState) = counter.intValue

private fun readPairValue(pair: MutableState<Pair<String, String>?>) = pair.value

private fun readCatalogStatus(status: MutableState<String>) = status.value

private fun readCheckedAt(checkedAt: MutableLongState) = checkedAt.longValue

private fun readUpdating(updating: MutableState<Boolean>) = updating.value

private fun assignUpdating(updating: MutableState<Boolean>, value: Boolean) {
    updating.value = value
}

private fun readLastCheck(lastCheck: MutableLongState) = lastCheck.longValue

private fun readPendingPosition(pendingPosition: MutableState<ReadingPosition?>) = pendingPosition.value

private fun readTick(tick: MutableIntState) = tick.intValue

private fun readAppearance(appearance: MutableState<ReaderAppearance>) = appearance.value

private fun readSaving(saving: MutableState<Boolean>) = saving.value

private fun assignSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

private fun readDirty(dirty: MutableState<Boolean>) = dirty.value

private fun assignDirty(dirty: MutableState<Boolean>, value: Boolean) {
    dirty.value = value
}

private fun assignTheme(theme: MutableState<String>, value: String) {
    theme.value = value
}

private fun assignFont(font: MutableIntState, value: Int) {
    font.intValue = value
}

private fun assignAppearance(appearance: MutableState<ReaderAppearance>, value: ReaderAppearance) {
    appearance.value = value
}

private fun assignLastCheck(lastCheck: MutableLongState, value: Long) {
    lastCheck.longValue = value
}

private fun assignRevision(revision: MutableIntState, value: Int) {
    revision.intValue = value
}

private fun assignCatalogStatus(status: MutableState<String>, value: String) {
    status.value = value
}

private fun assignCheckedAt(checkedAt: MutableLongState, value: Long) {
    checkedAt.longValue = value
}

internal fun assignSelected(selected: MutableState<String>, value: String) {
    selected.value = value
}

private fun assignScreen(screen: MutableState<String>, value: String) {
    screen.value = value
}

private fun assignPosition(position: MutableState<ReadingPosition?>, value: ReadingPosition?) {
    position.value = value
}

private fun assignPendingPosition(pendingPosition: MutableState<ReadingPosition?>, value: ReadingPosition?) {
    pendingPosition.value = value
}

private fun assignNotice(notice: MutableState<String?>, value: String?) {
    notice.value = value
}

/**
 * The state changes first for an immediate recomposition, then the choice is saved under "theme".
 */
internal fun setTheme(store: ReadingStore, themeState: MutableState<String>, theme: String) {
    assignTheme(themeState, theme)
    store.setting("theme", theme, true)
}

/**
 * The size is clamped before it is stored and saved, so 35 is saved as "30" and 8 as "12".
 */
internal fun setFont(store: ReadingStore, fontState: MutableIntState, size: Int) {
    assignFont(fontState, size.coerceIn(12, 30))
    store.setting("font", readFont(fontState).toString(), true)
}

internal fun setAppearance(
    store: ReadingStore,
    appearanceState: MutableState<ReaderAppearance>,
    appearance: ReaderAppearance
) {
    // The state holds the normalized appearance, and that same value is what save writes to the
    // store.
    assignAppearance(appearanceState, appearance.normalized())
    readAppearance(appearanceState).save(store)
}

/**
 * Starts a background catalog sync on the given scope, unless one is running or the last attempt
 * was under five minutes ago. force skips only the time check, never the running check.
 */
internal fun refreshCatalog(
    scope: CoroutineScope,
    updating: MutableState<Boolean>,
    lastCheck: MutableLongState,
    repository: BookRepository,
    store: ReadingStore,
    session: SiteSession,
    personal: PersonalLibraryStore,
    revision: MutableIntState,
    catalogStatus: MutableState<String>,
    catalogCheckedAt: MutableLongState,
    force: Boolean = false
) {
    // Example: with lastCheck at 1_000 ms, a call at 200_000 ms gives 199_000 < 300_000 and does
    // nothing, while a call at 301_000 ms goes ahead.
    val now = System.currentTimeMillis()
    // Runs at most once per five minutes unless forced, and never while an update is in progress.
    if (!readUpdating(updating) && (force || now - readLastCheck(lastCheck) >= 300_000)) {
        // The attempt time and the updating flag are set before launch, so a second call in the
        // same frame is refused, and a failed attempt also waits out the five minutes.
        assignLastCheck(lastCheck, now)
        assignUpdating(updating, true)
        scope.launch {
            try {
                try {
                    // The sync runs on IO. A success bumps revision so catalog screens reload, and
                    // takes the repository's own status text.
                    withContext(Dispatchers.IO) { syncCatalog(repository, session, personal) }
                    assignRevision(revision, readRevision(revision) + 1)
                    assignCatalogStatus(catalogStatus, repository.catalogSyncStatus)
                } catch (e: Exception) {
                    assignCatalogStatus(
                        catalogStatus,
                        "Нет обновления · сохранённый каталог доступен"
                    )
                }
            } finally {
                // The finally block runs on success and on failure alike: updating is cleared, and
                // the finish time is stored and saved under "catalog-last-checked".
                assignUpdating(updating, false)
                assignCheckedAt(catalogCheckedAt, System.currentTimeMillis())
                store.setting(
                    "catalog-last-checked",
                    readCheckedAt(catalogCheckedAt).toString(),
                    true,
                )
            }
        }
    }
}

/**
 * Moves to target for slug. When pushHistory is set and either differs from the current ones, the
 * route being left is pushed first. The selection and screen are then saved and set, and revision
 * is bumped.
 */
internal fun navigate(
    navigation: AppNavigation,
    store: ReadingStore,
    selected: MutableState<String>,
    busy: MutableState<Boolean>,
    screen: MutableState<String>,
    position: MutableState<ReadingPosition?>,
    revision: MutableIntState,
    pendingPosition: MutableState<ReadingPosition?>,
    target: String,
    slug: String = readSelected(selected),
    pushHistory: Boolean = true
) {
    // While a backup is busy, every navigation request is dropped.
    if (readBusy(busy)) return
    // Re-selecting the current screen and book pushes nothing. Leaving the reader records its mode
    // and run id, so back can return to the same run.
    if (pushHistory && (readScreen(screen) != target || readSelected(selected) != slug)) {
        val fromScreen = readScreen(screen)
        val fromSlug = readSelected(selected)
        val isReader = readScreen(screen) == "reader"
        val mode = if (isReader) readPosition(position)?.mode.orEmpty() else ""
        val runId = if (isReader) readPosition(position)?.run.orEmpty() else ""
        navigation.push(AppRoute(fromScreen, fromSlug, mode, runId))
    }
    // With pushHistory false the history stack is cleared, so the target becomes the new root.
    if (!pushHistory) navigation.clear()
    assignSelected(selected, slug)
    // screen and selected are saved so the next launch starts where the user left off.
    store.setting("selected", slug, true)
    store.setting("screen", target, true)
    assignScreen(screen, target)
    assignRevision(revision, readRevision(revision) + 1)
    // A pending preview position survives only a move into the reader; any other target drops it.
    if (target != "reader") assignPendingPosition(pendingPosition, null)
}

/**
 * Pops the previous route, applies its screen and book and saves both. For the reader, it looks up
 * the saved place matching the route's mode and run.
 */
internal fun back(
    navigation: AppNavigation,
    store: ReadingStore,
    busy: MutableState<Boolean>,
    screen: MutableState<String>,
    selected: MutableState<String>,
    revision: MutableIntState,
    position: MutableState<ReadingPosition?>,
    pendingPosition: MutableState<ReadingPosition?>
) {
    if (readBusy(busy)) return
    // The current route is handed to navigation.back, and whatever route it returns becomes the
    // new screen and book.
    val route = navigation.back(AppRoute(readScreen(screen), readSelected(selected)))
    assignSelected(selected, route.slug)
    store.setting("selected", readSelected(selected), true)
    store.setting("screen", route.screen, true)
    assignScreen(screen, route.screen)
    assignRevision(revision, readRevision(revision) + 1)
    if (route.screen == "reader") {
        // Online runs are matched on run id, and interactive runs on their position's run. Any
        // other mode takes the newest place of that mode, with a blank mode read as "original". No
        // match leaves position null, and DaltalioContentBody then shows the scaffold instead of a
        // reader.
        val resolved = when (route.mode) {
            "online" -> store.onlineRuns(route.slug).firstOrNull { it.run == route.run }
            "interactive" -> store.runs(route.slug)
                .firstOrNull { it.position.run == route.run }?.position
            else -> store.latest(route.slug, route.mode.ifBlank { "original" })
        }
        assignPosition(position, resolved)
        // The restored mode is saved only when a position was found.
        readPosition(position)?.let { store.setting("mode", it.mode, true) }
    }
    // A preview opened from the notebook never survives going back.
    assignPendingPosition(pendingPosition, null)
}

/**
 * Opens a book's details screen and pushes the current route, so back returns to it.
 */
internal fun details(
    navigation: AppNavigation,
    store: ReadingStore,
    selected: MutableState<String>,
    busy: MutableState<Boolean>,
    screen: MutableState<String>,
    position: MutableState<ReadingPosition?>,
    revision: MutableIntState,
    pendingPosition: MutableState<ReadingPosition?>,
    slug: String
) {
    navigate(navigation, store, selected, busy, screen, position, revision, pendingPosition, "details", slug)
}

/**
 * Resolves the place to open in the selected book, saves it with a fresh timestamp and enters the
 * reader. Any thrown error becomes the notice text.
 */
private fun open(
    repository: BookRepository,
    store: ReadingStore,
    selected: MutableState<String>,
    pendingPosition: MutableState<ReadingPosition?>,
    position: MutableState<ReadingPosition?>,
    navigation: AppNavigation,
    busy: MutableState<Boolean>,
    screen: MutableState<String>,
    revision: MutableIntState,
    notice: MutableState<String?>,
    mode: String,
    restart: Boolean = false
) {
    runCatching {
        // Interactive mode loads the story world. restart, or having no saved run, starts a new
        // run at the world's start for its version.
        val resolved = if (mode == "interactive") {
            val world = repository.story(readSelected(selected))
            if (restart) store.newRun(readSelected(selected), world.version, world.start)
            else store.latest(readSelected(selected), mode) ?: store.newRun(readSelected(selected), world.version, world.start)
        } else {
            // Other modes need the manifest of the saved edition, or of the default one when
            // nothing is saved. A missing manifest, a manifest with no fragments, or an edition
            // mismatch throws, and the saved place is left untouched.
            val latest = store.latest(readSelected(selected), mode)
            val manifest = repository.manifest(readSelected(selected), latest?.edition)
                ?: error("Сохранённая редакция пока недоступна. Место чтения сохранено.")
            check(manifest.fragments.isNotEmpty()) { "Текст пока не опубликован" }
            check(latest == null || latest.edition == manifest.edition) {
                "Сохранение относится к другой редакции книги"
            }
            // With nothing saved, reading starts at fragment "0", offset 0, of the manifest's
            // edition.
            latest ?: ReadingPosition(readSelected(selected), mode, manifest.edition, "original", "0", 0)
        }.copy(updated = System.currentTimeMillis())
        // The order is: clear the preview, set the position, save it, save the mode, then navigate
        // into the reader, which pushes the current screen.
        assignPendingPosition(pendingPosition, null)
        assignPosition(position, resolved)
        store.save(resolved)
        store.setting("mode", mode, true)
        navigate(navigation, store, selected, busy, screen, position, revision, pendingPosition, "reader")
    }.onFailure { assignNotice(notice, it.message ?: "Не удалось открыть книгу") }
}

// Opens the reader at a saved place: a run, the home's continue card or a restarted original. The
// place becomes the latest one of its book and mode.
internal fun resume(
    repository: BookRepository,
    online: OnlineStoryRepository,
    store: ReadingStore,
    pendingPosition: MutableState<ReadingPosition?>,
    position: MutableState<ReadingPosition?>,
    navigation: AppNavigation,
    selected: MutableState<String>,
    busy: MutableState<Boolean>,
    screen: MutableState<String>,
    revision: MutableIntState,
    notice: MutableState<String?>,
    target: ReadingPosition
) {
    // As in open(), a failed check becomes the notice and leaves the current position untouched.
    runCatching {
        // These are checks only. For originals the target's own edition must still have a
        // manifest, and for interactive reading the story must load. Other modes, such as online,
        // open without a check.
        when (target.mode) {
            "original" -> checkNotNull(repository.manifest(target.slug, target.edition)) {
                "Сохранённая редакция пока недоступна. Место чтения сохранено."
            }
            "interactive" -> repository.story(target.slug)
        }
        // As in open(), the resumed place is stamped, saved as its mode's latest and entered.
        // Passing resumed.slug switches the selected book to the target's.
        val resumed = target.copy(updated = System.currentTimeMillis())
        assignPendingPosition(pendingPosition, null)
        assignPosition(position, resumed)
        store.save(resumed)
        store.setting("mode", resumed.mode, true)
        navigate(navigation, store, selected, busy, screen, position, revision, pendingPosition, "reader", resumed.slug)
    }.onFailure { assignNotice(notice, it.message ?: "Не удалось открыть книгу") }
}

// Opens a place from the notebook in the reader without saving it: it stays the pending position,
// and the book's saved place is left as it was.
internal fun daltalioContentPreview(
    store: ReadingStore,
    position: MutableState<ReadingPosition?>,
    pendingPosition: MutableState<ReadingPosition?>,
    navigation: AppNavigation,
    selected: MutableState<String>,
    busy: MutableState<Boolean>,
    screen: MutableState<String>,
    revision: MutableIntState,
    notice: MutableState<String?>,
    target: ReadingPosition
) {
    // The pending position is set before navigate, which keeps it because the target is "reader".
    // Nothing is written to the store.
    runCatching {
        assignPendingPosition(pendingPosition, target)
        assignPosition(position, target)
        navigate(navigation, store, selected, busy, screen, position, revision, pendingPosition, "reader", target.slug)
    }.onFailure { assignNotice(notice, it.message ?: "Не удалось открыть книгу") }
}

// Starts the selected book's original again from its beginning in the current edition.
internal fun daltalioContentRestartOriginal(
    repository: BookRepository,
    store: ReadingStore,
    selected: MutableState<String>,
    online: OnlineStoryRepository,
    pendingPosition: MutableState<ReadingPosition?>,
    position: MutableState<ReadingPosition?>,
    navigation: AppNavigation,
    busy: MutableState<Boolean>,
    screen: MutableState<String>,
    revision: MutableIntState,
    notice: MutableState<String?>
) {
    // A missing manifest or any other failure ends up in the notice rather than propagating.
    runCatching {
        // The current edition's manifest is loaded, since no edition is passed.
        val manifest = repository.manifest(readSelected(selected)) ?: error("Текст недоступен")
        val existing = store.latest(readSelected(selected), "original")
        // Used when nothing is saved: fragment "0", offset 0, in the current edition.
        val fallback = ReadingPosition(readSelected(selected), "original", manifest.edition, "original", "0", 0)
        // store.restartOriginal receives the saved place, or the fallback, together with the
        // current edition. resume then checks, saves and opens what it returns.
        resume(
            repository, online, store, pendingPosition, position, navigation, selected, busy, screen, revision, notice,
            store.restartOriginal(existing ?: fallback, manifest.edition)
        )
    }.onFailure { assignNotice(notice, it.message ?: "Не удалось начать сначала") }
}

// The interactive version of the selected book: a story world ("graph") opens in the reader, fresh
// from the site when it can be had; a story of the site resumes its latest run, or asks for the
// reader's name to start one (a new run always asks).
internal fun story(
    scope: CoroutineScope,
    openingStory: MutableState<Boolean>,
    storyEntry: MutableState<Boolean>,
    selected: MutableState<String>,
    online: OnlineStoryRepository,
    repository: BookRepository,
    store: ReadingStore,
    pendingPosition: MutableState<ReadingPosition?>,
    position: MutableState<ReadingPosition?>,
    navigation: AppNavigation,
    busy: MutableState<Boolean>,
    screen: MutableState<String>,
    revision: MutableIntState,
    notice: MutableState<String?>,
    session: SiteSession,
    newRun: Boolean = false
) {
    // When the selected slug is missing from the catalog, nothing happens.
    repository.allBooks.firstOrNull { it.slug == readSelected(selected) }?.let { book ->
        if (book.readingMode == "graph") {
            // openingStory blocks a second tap while one load runs, and it also shows the loading
            // dialog that cannot be dismissed.
            if (openingStory.value) return
            openingStory.value = true
            scope.launch {
                // If the site's world can't be had, the world the repository already has opens.
                runCatching { withContext(Dispatchers.IO) { refreshStoryWorld(repository, session, selected) } }
                    .onSuccess { open(repository, store, selected, pendingPosition, position, navigation, busy, screen, revision, notice, "interactive", newRun) }
                    .onFailure { error ->
                        runCatching { repository.story(readSelected(selected)) }
                            .onSuccess { open(repository, store, selected, pendingPosition, position, navigation, busy, screen, revision, notice, "interactive", newRun) }
                            .onFailure { assignNotice(notice, error.message) }
                    }
                // The flag is cleared after every outcome, since every failure above is caught.
                openingStory.value = false
            }
        } else {
            // Unless a new run is asked for, an existing online run resumes straight away.
            // Otherwise the story-entry dialog opens to ask for a name.
            store.latest(book.slug, "online").takeIf { !newRun }
                ?.let { resume(repository, online, store, pendingPosition, position, navigation, selected, busy, screen, revision, notice, it) }
                ?: run { storyEntry.value = true }
        }
    }
}

// Marks every book of the catalog as seen; the first load passes the initial flag.
private fun loadPersonalLibrary(personal: PersonalLibraryStore, repo: BookRepository) =
    personal.observeCatalog(repo.allBooks.map(Book::slug), true)

// The body under the theme: the reader, or the screens with the bottom bar over the section's
// backdrop, with the dialogs over both. Each route of screen.value shows its screen here.
@Composable
private fun DaltalioBody(
    siteBackdrop: Boolean,
    repo: BookRepository,
    palette: ColorScheme,
    isNight: Boolean,
    readableColors: ColorScheme,
    screen: MutableState<String>,
    navigation: AppNavigation,
    store: ReadingStore,
    onlineRepository: OnlineStoryRepository,
    stats: ReadingStats,
    scope: CoroutineScope,
    session: SiteSession,
    notebook: NotebookStore,
    backupBusy: MutableState<Boolean>,
    selected: MutableState<String>,
    revision: MutableIntState,
    position: MutableState<ReadingPosition?>,
    previewPosition: MutableState<ReadingPosition?>,
    font: MutableIntState,
    theme: MutableState<String>,
    sheetOpen: MutableState<Boolean>,
    openedBook: MutableState<Book?>,
    menuOpen: MutableState<Boolean>,
    appearance: MutableState<ReaderAppearance>,
    typography: Typography,
    navSize: Dp,
    saveHolder: SaveableStateHolder,
    personal: PersonalLibraryStore,
    seenDates: Map<String, Long>,
    syncGuard: AtomicBoolean,
    moods: MoodRepository,
    newsRepository: NewsRepository,
    updates: AppUpdates,
    guestStore: ReadingStore,
    seenMap: SnapshotStateMap<String, Boolean>,
    library: AccountLibrary,
    engine: LibrarySyncEngine,
    onAccountChanged: () -> Unit,
    catalogStatus: MutableState<String>,
    updating: MutableState<Boolean>,
    lastRefreshAttempt: MutableLongState,
    catalogCheckedAt: MutableLongState,
    cascadeScreen: MutableState<String?>,
    refreshTick: MutableIntState,
    readerError: MutableState<String?>,
    keepAwake: MutableState<Boolean>,
    sectionBackground: MutableState<String>,
    context: Context,
    accountLibrary: AccountLibrary,
    deviceId: String,
    accountEngine: LibrarySyncEngine,
    accountScope: String,
) {
    // The story-entry dialog and the loading flag are local to the body and survive recomposition.
    val showStoryEntry = remember { mutableStateOf(false) }
    val openingStory = remember { mutableStateOf(false) }
    // pendingConflict holds a key and message. While it is non-null, DaltalioContentBody shows a
    // confirmation dialog, and both buttons set it back to null.
    val pendingConflict = remember { mutableStateOf<Pair<String, String>?>(null) }
    // cancelled is shared by every Cancel button and the download action, so one flag stops the
    // running download.
    val cancelled = remember { AtomicBoolean(false) }
    val downloadErrors = remember { mutableStateMapOf<String, String>() }
    // downloading holds the slug being fetched, or null. The retry button is enabled only while it
    // is null, so at most one download runs.
    val downloading = remember { mutableStateOf<String?>(null) }
    val downloadPercent = remember { mutableIntStateOf(0) }
    // downloadFailure pairs a slug with a message; while it is set, the retry dialog below is
    // shown.
    val downloadFailure = remember { mutableStateOf<Pair<String, String>?>(null) }
    val activationCount = remember { mutableIntStateOf(0) }
    // These callback objects are remembered without keys, so each keeps the state holders from the
    // first composition. Those holders are themselves remembered, so they stay the same objects.
    val onDownload = remember { DownloadAction(cancelled, downloadErrors, scope, selected, downloading, downloadPercent, repo, revision, downloadFailure) }
    val onBack = remember { DaltalioBackAction(navigation, store, backupBusy, screen, selected, revision, position, previewPosition) }
    val onDetails = remember { DaltalioDetailsOpen(navigation, store, selected, backupBusy, screen, position, revision, previewPosition) }
    val onResume = remember { DaltalioResumeOpen(repo, onlineRepository, store, previewPosition, position, navigation, selected, backupBusy, screen, revision, readerError) }
    // go navigates with the default slug, the current selection, and always pushes history.
    val go: (String) -> Unit = { target -> navigate(navigation, store, selected, backupBusy, screen, position, revision, previewPosition, target) }
    val onStory: (Boolean) -> Unit = { newRun ->
        story(
            scope, openingStory, showStoryEntry, selected, onlineRepository, repo, store, previewPosition,
            position, navigation, backupBusy, screen, revision, readerError, session, newRun,
        )
    }
    // The backdrop is drawn first, under the content and the dialogs; it appears only when
    // siteBackdrop holds.
    Box(Modifier.fillMaxSize()) {
        if (siteBackdrop) SectionBackground(screen.value, repo, Paper, isNight)
        // For the reader, DaltalioContentBody swaps out the whole scaffold, so the route switch
        // below runs only for the other screens.
        DaltalioContentBody(
            store, repo, onlineRepository, stats, notebook, siteBackdrop, palette, readableColors, screen.value,
            selected.value, position, refreshTick, font.intValue, theme.value, appearance.value, backupBusy.value, readerError,
            showStoryEntry, openingStory.value, pendingConflict, onBack,
            // The online reader's "Новое прохождение": a new run always asks for the name.
            onRetryStory = { onStory(true) },
            onOpenNotebook = { go("notebook") },
            onReaderFontSizeChange = DaltalioFontChange(store, font),
            onReaderThemeChange = DaltalioThemeChange(store, theme),
            onReaderAppearanceChange = DaltalioAppearanceChange(store, appearance),
            onStoryEntry = remember { DaltalioStartOnline(scope, openingStory, showStoryEntry, selected, onlineRepository, repo, store, previewPosition, position, navigation, backupBusy, screen, revision, readerError) },
            bottomBar = {
                bottomBarWithTheme(palette, typography, screen, navigation, store, backupBusy, selected, position, revision, previewPosition, navSize)
            },
            content = { padding ->
                paddedContent(saveHolder, screen, selected, padding) {
                    // "reader" has no branch here. If screen is "reader" but position is null, the
                    // scaffold shows an empty body, and so does any unknown route. On "details", a
                    // slug missing from the catalog also leaves the body empty.
                    when (screen.value) {
                        "library" -> LibraryScreen(
                            repo, store, revision.intValue, onDetails, onResume, { go("catalog") },
                            { go("mood") }, { go("shelf") }, { go("downloads") }, siteBackdrop,
                        )
                        "catalog" -> CatalogScreen(repo, revision.intValue, catalogStatus.value, seenDates, onDetails) { go("mood") }
                        "details" -> repo.allBooks.firstOrNull { it.slug == selected.value }?.let { book ->
                            DetailsScreen(
                                book, repo, store, revision.intValue, downloading.value == book.slug, downloadPercent.intValue, onBack,
                                onRead = { open(repo, store, selected, previewPosition, position, navigation, backupBusy, screen, revision, readerError, "original") },
                                onRestartOriginal = DaltalioRestartOriginal(repo, store, selected, onlineRepository, previewPosition, position, navigation, backupBusy, screen, revision, readerError),
                                onStory = { onStory(false) }, onNewStory = { onStory(true) }, onRun = onResume,
                                onDownload = { onDownload(book.slug) }, onCancel = { cancelled.set(true) }, online = onlineRepository,
                                onBook = onDetails, personal = personal, onShelfChanged = { revision.intValue += 1 }, moods = moods,
                            )
                        }
                        "atlas" -> OfflineAtlasScreen(repo, onDetails, { go("library") }, siteBackdrop, store)
                        // A book the catalog does not hold yet gets the atlas's answer, not an empty details screen.
                        "news" -> NewsScreen(newsRepository, session, store) { openKnownBook(context, repo, it, onDetails) }
                        "shelf" -> ShelfScreen(repo, store, personal, stats, revision.intValue, onBack, onDetails)
                        "downloads" -> DownloadsScreen(
                            repo, revision.intValue, downloading.value, downloadPercent.intValue, downloadErrors, onBack, onDetails,
                            onDownload, { cancelled.set(true) }, { revision.intValue += 1 }, { readerError.value = it },
                        )
                        "mood" -> MoodScreen(repo, moods, onBack, onDetails)
                        "progress" -> ProgressScreen(repo, stats, onBack, onDetails, personal)
                        "settings" -> SettingsScreen(
                            theme.value, font.intValue, keepAwake.value, sectionBackground.value, DaltalioThemeChange(store, theme),
                            { onSectionBackgroundChanged(it, store, sectionBackground) }, DaltalioFontChange(store, font),
                            { onKeepAwakeChanged(it, store, keepAwake) }, onBack, appearance.value, DaltalioAppearanceChange(store, appearance), updates,
                        )
                        "notifications" -> NotificationsScreen(store, onBack)
                        "profile" -> ProfileScreen(
                            repo, store, session, revision.intValue, { go("settings") }, { go("notifications") }, { go("progress") },
                            { go("notebook") }, { go("shelf") }, { go("downloads") }, personal, stats, { revision.intValue += 1 },
                            onAccountChanged, accountEngine,
                            guestImport = {
                                guestImportPanelContent(
                                    context, accountLibrary, guestStore, repo, deviceId, accountEngine, library, accountScope,
                                    onAccountChanged, activationCount,
                                )
                            },
                            notebook = notebook, onBackupBusy = { backupBusy.value = it },
                        )
                        "notebook" -> NotebookScreen(
                            notebook, onBack,
                            DaltalioPreview(store, position, previewPosition, navigation, selected, backupBusy, screen, revision, readerError),
                        )
                    }
                }
            },
            conflictConfirmButton = {
                TextButton(onClick = { pendingConflict.value = null }, content = ComposableSingletonsAppKt.gotItLabel)
            },
        )
        // A failed download offers to try again; its message is the one downloadFailureMessage gave.
        downloadFailure.value?.let { (slug, message) ->
            AlertDialog(
                onDismissRequest = { downloadFailure.value = null },
                confirmButton = {
                    downloadButton(cancelled, scope, repo, slug, downloading, downloadFailure, downloadErrors, selected, downloadPercent, revision)
                },
                dismissButton = {
                    TextButton(onClick = { downloadFailure.value = null }, content = ComposableSingletonsAppKt.closeLabel)
                },
                title = ComposableSingletonsAppKt.bookNotLoadedTitle,
                text = { Text(message) },
            )
        }
    }
}

// Тело приложения: читалка (онлайн или локальная) либо Scaffold с экранами,
// плюс диалоги поверх.
@Composable
internal fun DaltalioContentBody(
    store: ReadingStore,
    repository: BookRepository,
    onlineRepository: OnlineStoryRepository,
    stats: ReadingStats,
    notebookStore: NotebookStore,
    transparentBackground: Boolean,
    scheme: ColorScheme,
    contentScheme: ColorScheme,
    screen: String,
    selectedSlug: String?,
    readingPosition: MutableState<ReadingPosition?>,
    positionRevision: MutableIntState,
    readerFontSize: Int,
    readerTheme: String,
    readerAppearance: ReaderAppearance,
    busy: Boolean,
    errorMessage: MutableState<String?>,
    showStoryEntry: MutableState<Boolean>,
    storyLoading: Boolean,
    pendingConflict: MutableState<Pair<String, String>?>,
    onBack: () -> Unit,
    onRetryStory: () -> Unit,
    onOpenNotebook: () -> Unit,
    onReaderFontSizeChange: (Int) -> Unit,
    onReaderThemeChange: (String) -> Unit,
    onReaderAppearanceChange: (ReaderAppearance) -> Unit,
    onStoryEntry: (String, String) -> Unit,
    bottomBar: @Composable () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
    conflictConfirmButton: @Composable (String) -> Unit,
) {
    // Экраны, с которых «Назад» возвращает на предыдущий экран.
    val backEnabled = listOf(
        "details", "reader", "settings", "notifications",
        "progress", "shelf", "downloads", "notebook", "mood"
    ).contains(screen)
    // On the five tab screens, system back is not intercepted and goes to the activity.
    BackHandler(backEnabled) { onBack() }

    // Выбранная книга; если её нет — первая из списка.
    val book = repository.allBooks.firstOrNull { it.slug == selectedSlug } ?: repository.books.first()

    // The reader needs both the reader screen and a position. "online" picks the online reader;
    // any other mode, such as original or interactive, picks the local one.
    if (screen == "reader" && readingPosition.value != null) {
        if (readingPosition.value!!.mode == "online") {
            OnlineReaderScreen(
                book,
                readingPosition.value!!,
                onlineRepository,
                store,
                stats,
                readerFontSize,
                readerTheme,
                {
                    // The reader reports each new place. positionRevision is DaltalioContent's
                    // refreshTick, not revision, so moving through the text does not bump
                    // revision.
                    readingPosition.value = it
                    positionRevision.intValue = positionRevision.intValue + 1
                },
                onBack,
                { onRetryStory() },
                onReaderFontSizeChange,
                onReaderThemeChange,
                { errorMessage.value = it },
                notebookStore,
                { onOpenNotebook() },
                readerAppearance,
                onReaderAppearanceChange,
                busy
            )
        } else {
            // The local reader reports places the same way the online one does.
            ReaderScreen(
                book,
                readingPosition.value!!,
                repository,
                store,
                readerFontSize,
                readerTheme,
                {
                    readingPosition.value = it
                    positionRevision.intValue = positionRevision.intValue + 1
                },
                onBack,
                onReaderFontSizeChange,
                onReaderThemeChange,
                { errorMessage.value = it },
                stats,
                notebookStore,
                { onOpenNotebook() },
                readerAppearance,
                onReaderAppearanceChange,
                busy
            )
        }
    } else {
        // Over the site backdrop the scaffold is transparent so SectionBackground shows through.
        // Content color always comes from the adjusted scheme.
        Scaffold(
            bottomBar = bottomBar,
            containerColor = if (transparentBackground) Color.Transparent else scheme.background,
            contentColor = contentScheme.onSurface,
            content = content
        )
    }

    // The caller builds the confirm button from the conflict's key; Cancel and dismissal only
    // clear it.
    pendingConflict.value?.let { (key, message) ->
        AlertDialog(
            onDismissRequest = { pendingConflict.value = null },
            confirmButton = { conflictConfirmButton(key) },
            dismissButton = {
                TextButton(onClick = { pendingConflict.value = null }) {
                    Text("Отмена")
                }
            },
            title = { Text("Подтверждение") },
            text = { Text(message) }
        )
    }

    // Every notice set by open, resume, the story helpers and the readers lands here through the
    // same state, and closing clears it.
    if (errorMessage.value != null) {
        AlertDialog(
            onDismissRequest = { errorMessage.value = null },
            confirmButton = {
                TextButton(onClick = { errorMessage.value = null }) {
                    Text("Закрыть")
                }
            },
            title = { Text("Ошибка") },
            text = { Text(errorMessage.value!!) }
        )
    }

    // StoryEntryDialog gets the two-string start callback and a dismiss that hides it again.
    if (showStoryEntry.value) {
        StoryEntryDialog(onStoryEntry, { showStoryEntry.value = false })
    }

    // Окно загрузки рассказа закрыть нельзя.
    if (storyLoading) {
        // The empty dismiss handler keeps the dialog up until story() resets openingStory.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Загрузка") },
            text = { CircularProgressIndicator() }
        )
    }
}

// Bottom navigation bar, shown on every screen except book details.
@Composable
private fun bottomBarWithTheme(
    scheme: ColorScheme,
    typography: Typography,
    screen: MutableState<String>,
    navigation: AppNavigation,
    store: ReadingStore,
    busy: MutableState<Boolean>,
    selectedSlug: MutableState<String>,
    position: MutableState<ReadingPosition?>,
    revision: MutableIntState,
    pendingPosition: MutableState<ReadingPosition?>,
    labelWidth: Dp,
) {
    if (screen.value != "details") {
        // The bar is wrapped again in the unadjusted palette and the shadow-free typography, so it
        // looks the same with or without the site backdrop.
        MaterialTheme(colorScheme = scheme, typography = typography) {
            CompositionLocalProvider(
                LocalTextStyle provides typography.bodyLarge,
                LocalContentColor provides scheme.onSurface,
            ) {
                NavigationBar(
                    containerColor = scheme.background,
                ) {
                    navigationBarItems(
                        screen = screen,
                        navigation = navigation,
                        busy = busy,
                        store = store,
                        selectedSlug = selectedSlug,
                        position = position,
                        revision = revision,
                        pendingPosition = pendingPosition,
                        labelWidth = labelWidth,
                    )
                }
            }
        }
    }
}
@Composable
private fun androidx.compose.foundation.layout.RowScope.navigationBarItems(
    screen: MutableState<String>,
    navigation: AppNavigation,
    busy: MutableState<Boolean>,
    store: ReadingStore,
    selectedSlug: MutableState<String>,
    position: MutableState<ReadingPosition?>,
    revision: MutableIntState,
    pendingPosition: MutableState<ReadingPosition?>,
    labelWidth: Dp,
) {
    // Five tabs in fixed order; navSize assumes exactly this count when it divides the screen
    // width by five.
    val items = listOf(
        "library" to "Главная",
        "catalog" to "Каталог",
        "atlas" to "Атлас",
        "news" to "Новости",
        "profile" to "Профиль",
    )
    // Labels start at 11sp and shrink in 0.25sp steps down to 8.5sp to fit labelWidth. Past that
    // they are cut with an ellipsis on one line.
    items.forEach { (key, label) ->
        // Sub-screens of the profile and the mood screen highlight their parent tab.
        val selected =
            screen.value == key ||
                (
                    key == "profile" &&
                        screen.value in listOf(
                            "settings",
                            "notifications",
                            "progress",
                            "notebook",
                            "downloads",
                            "shelf",
                        )
                    ) ||
                (key == "catalog" && screen.value == "mood")
        // While busy is true the tabs are still drawn but ignore clicks.
        NavigationBarItem(
            selected = selected,
            enabled = !busy.value,
            onClick = { navigationItemClick(key, navigation, store, selectedSlug, busy, screen, position, revision, pendingPosition) },
            icon = {
                Icon(
                    when (key) {
                        "library" -> Icons.Default.Home
                        "catalog" -> Icons.Default.Search
                        "atlas" -> Icons.Default.Place
                        "news" -> Icons.Default.Info
                        else -> Icons.Default.AccountCircle
                    },
                    contentDescription = null,
                )
            },
            label = {
                BasicText(
                    label,
                    modifier = Modifier.width(labelWidth),
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = 11.sp,
                        lineHeight = 14.sp,
                        letterSpacing = 0.sp,
                        textAlign = TextAlign.Center,
                        color = LocalContentColor.current,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    softWrap = false,
                    autoSize = TextAutoSize.StepBased(minFontSize = 8.5.sp, maxFontSize = 11.sp, stepSize = 0.25.sp),
                )
            },
        )
    }
}
/**
 * The arguments are passed by position. position and pendingPosition are both
 * MutableState<ReadingPosition?>, so swapping them would still compile but update the wrong state.
 * The key goes last here but first in the caller.
 */
private fun navigationItemClick(
    key: String,
    navigation: AppNavigation,
    store: ReadingStore,
    selected: MutableState<String>,
    busy: MutableState<Boolean>,
    screen: MutableState<String>,
    position: MutableState<ReadingPosition?>,
    revision: MutableIntState,
    pendingPosition: MutableState<ReadingPosition?>,
) {
    // The slug defaults to the current selection, and history is pushed. Tapping the tab already
    // shown pushes nothing, but it still bumps revision and clears any preview position.
    navigate(
        navigation,
        store,
        selected,
        busy,
        screen,
        position,
        revision,
        pendingPosition,
        key,
    )
}
/**
 * This wraps the current screen's body in the padding and saved-state scope. contentBody is the
 * route switch of DaltalioBody.
 */
@Composable
private fun paddedContent(
    saveableStateHolder: SaveableStateHolder,
    screen: MutableState<String>,
    selectedBookId: MutableState<String>,
    padding: PaddingValues,
    contentBody: @Composable () -> Unit,
) {
    // The key is the screen name, or "details:<slug>" on details. Returning to a screen or book
    // restores its rememberSaveable state, such as scroll position.
    Box(modifier = Modifier.padding(padding).fillMaxSize()) {
        // Each opened book gets its own saved state on the details screen.
        saveableStateHolder.SaveableStateProvider(
            key = if (screen.value == "details") "details:${selectedBookId.value}" else screen.value,
        ) {
            contentBody()
        }
    }
}

// Small state setters and callbacks that the Daltalio screens use for settings, the guest
// library import, downloads and restarts.

private fun setSiteProfile(
    state: MutableState<SiteProfile>,
    value: SiteProfile
): Unit {
  state.value = value
}

/**
 * The state changes first, then "section-background" is saved; "site" turns on the backdrop for
 * screens that have an asset.
 */
private fun onSectionBackgroundChanged(
  background: String,
  preferences: ReadingStore,
  sectionBackground: MutableState<String>
): Unit {
    setSectionBackground(sectionBackground, background)
    preferences.setting("section-background", background, true)
}

/**
 * Saved as "on" or "off", matching the startup parse in DaltalioContent, which treats only "on" as
 * enabled.
 */
private fun onKeepAwakeChanged(
    value: Boolean,
    preferences: ReadingStore,
    keepAwake: MutableState<Boolean>,
): Unit {
    setKeepAwake(keepAwake, value)
    preferences.setting("keep-awake", if (value) "on" else "off", true)
}

private fun setSiteUrl(
  state: MutableState<String>,
  value: String
): Unit {
  state.value = value
}

private fun setBookUrl(
  state: MutableState<String>,
  value: String
): Unit {
  state.value = value
}

private fun setBookTitle(
  state: MutableState<String>,
  value: String
): Unit {
  state.value = value
}

private fun setCurrentPosition(
  state: MutableState<ReadingPosition>,
  value: ReadingPosition
): Unit {
  state.value = value
}

private fun setSourceUrl(
  state: MutableState<String>,
  value: String
): Unit {
  state.value = value
}

private fun setTabIndex(
  state: MutableIntState,
  value: Int
): Unit {
  state.intValue = value
}

private fun setSectionBackground(
  state: MutableState<String>,
  value: String
): Unit {
  state.value = value
}

private fun setActivationCount(
  state: MutableIntState,
  value: Int
): Unit {
  state.intValue = value
}

internal fun setKeepAwake(
  state: MutableState<Boolean>,
  value: Boolean
): Unit {
  state.value = value
}

private fun getActivationCount(state: MutableIntState): Int = state.intValue

private fun getDownloadingSlug(state: MutableState<String?>): String? = state.value

private fun setSearchQuery(
  state: MutableState<String>,
  value: String
): Unit {
  state.value = value
}

private fun setStatusMessage(
  state: MutableState<String>,
  value: String
): Unit {
  state.value = value
}

internal fun setPageIndex(
  state: MutableIntState,
  value: Int
): Unit {
  state.intValue = value
}

private fun setDownloadFailure(
  state: MutableState<Pair<String, String>?>,
  value: Pair<String, String>?
): Unit {
  state.value = value
}

private fun setLastSavedAt(
  state: MutableLongState,
  value: Long
): Unit {
  state.longValue = value
}

private fun setErrorMessage(
  state: MutableState<String>,
  value: String
): Unit {
  state.value = value
}

private fun setElapsedMillis(
  state: MutableLongState,
  value: Long
): Unit {
  state.longValue = value
}

private fun setSavedPosition(
  state: MutableState<ReadingPosition?>,
  value: ReadingPosition?
): Unit {
  state.value = value
}

private fun setRetryCount(
  state: MutableIntState,
  value: Int
): Unit {
  state.intValue = value
}

private fun setAppearance(
  state: MutableState<ReaderAppearance>,
  value: ReaderAppearance
): Unit {
  state.value = value
}

@Composable
private fun guestImportPanelContent(
  applicationContext: Context,
  library: AccountLibrary,
  guestStore: ReadingStore,
  repository: BookRepository,
  deviceId: String,
  syncEngine: LibrarySyncEngine,
  guest: AccountLibrary,
  accountKey: String,
  onAccountChanged: () -> Unit,
  activationCount: MutableIntState
): Unit {
  // isGuest comes from the activated library, so the panel knows whether the app still shows the
  // guest library.
  val isGuest: Boolean = guest.isGuest
  // Marks the account as activated, notifies the caller and bumps the activation counter.
  val importTriggered = remember(applicationContext, accountKey, onAccountChanged) {
    {
      // commit() writes synchronously, so the "activated:" flag for this account is stored before
      // onAccountChanged() runs. The key includes accountKey, so each account keeps its own flag.
      applicationContext.getSharedPreferences("library-accounts", Context.MODE_PRIVATE).edit()
          .putBoolean("activated:$accountKey", true)
          .commit()
      onAccountChanged()
      // The counter rises once per activation, after onAccountChanged has run.
      setActivationCount(activationCount, getActivationCount(activationCount) + 1)
    }
  }
  // The panel works on the account's own library and sync engine, with the guest store as the
  // import source.
  GuestLibraryImportPanel(
      applicationContext,
      library,
      guestStore,
      repository,
      deviceId,
      syncEngine,
      isGuest,
      importTriggered
  )
}

@Composable
private fun downloadButton(
  cancelled: AtomicBoolean,
  scope: CoroutineScope,
  repository: BookRepository,
  slug: String,
  downloading: MutableState<String?>,
  failure: MutableState<Pair<String, String>?>,
  errors: SnapshotStateMap<String, String>,
  selected: MutableState<String>,
  percentState: MutableIntState,
  revision: MutableIntState,
): Unit {
  // The button is only usable while no download is running.
  val enabled: Boolean = getDownloadingSlug(downloading) == null
  // The lambda is rebuilt only when cancelled, scope, repository or slug change. The state
  // holders it passes on are the ones captured when it was last built.
  val onClick = remember(cancelled, scope, repository, slug) {
    {
      // Each click clears any earlier failure and starts the download of this dialog's slug.
      startDownload(
          slug, failure, cancelled, errors, scope, selected, downloading, percentState, repository,
          revision
      )
    }
  }
  TextButton(onClick = onClick, enabled = enabled) {
    Text("Повторить")
  }
}

private fun startDownload(
  slug: String,
  failure: MutableState<Pair<String, String>?>,
  cancelled: AtomicBoolean,
  errors: SnapshotStateMap<String, String>,
  scope: CoroutineScope,
  selected: MutableState<String>,
  downloading: MutableState<String?>,
  percentState: MutableIntState,
  repository: BookRepository,
  revision: MutableIntState,
): Unit {
    // The previous download failure is cleared before download() starts, so download() always
    // begins with failure set to null.
    setDownloadFailure(failure, null)
    // The slug goes last here. The earlier failure was already cleared, so the retry dialog closes
    // while the new attempt runs.
    daltalioContentDownload(cancelled, errors, scope, selected, downloading, percentState, repository, revision, failure,
        slug)
}

// Recomposes the app with the same arguments.
@Composable
private fun restartApp(
  repository: BookRepository,
  preferences: ReadingStore,
  siteSession: SiteSession,
  notificationSlug: String,
  notificationVersion: Int,
  authReturnVersion: Int,
  openUpdates: Boolean,
  notificationKind: String
): Unit {
  // The arguments pass through in the same order as DaltalioApp's parameters.
  DaltalioApp(
      repository, preferences, siteSession, notificationSlug, notificationVersion, authReturnVersion, openUpdates, notificationKind
  )
}

// Recomposes the content with the same arguments.
@Composable
private fun restartContent(
  repository: BookRepository,
  preferences: ReadingStore,
  siteSession: SiteSession,
  notificationSlug: String,
  notificationVersion: Int,
  authReturnVersion: Int,
  openUpdates: Boolean,
  notificationKind: String,
  library: AccountLibrary,
  guestStore: ReadingStore,
  onAccountChanged: () -> Unit
): Unit {
  // The library and guest store are passed on unchanged, so the content keeps the same account
  // scope.
  DaltalioContent(
      repository, preferences, siteSession, notificationSlug, notificationVersion, authReturnVersion, openUpdates, notificationKind, library,
      guestStore, onAccountChanged
  )
}
