package ru.daltalio.reader

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

private val Paper = Color(0xFFF8F2E6)
private val Green = Color(0xFF28554B)
private val Ink = Color(0xFF252D28)

@Composable
private fun DaltalioContent(repo: BookRepository, store: ReadingStore, session: SiteSession, notificationSlug: String?, notificationVersion: Int, authReturnVersion: Int, openUpdates: Boolean, notificationKind: String?, library: AccountLibrary, guestStore: ReadingStore, onAccountChanged: () -> Unit) {
    val screen = remember { mutableStateOf(store.setting("screen", "library")) }
    val selected = remember { mutableStateOf(store.setting("selected", "shinel")) }
    val position = remember { mutableStateOf(store.latest(selected.value, store.setting("mode", "original"))) }
    val theme = remember { mutableStateOf(store.setting("theme", "paper")) }
    // A stored value that is not a number falls back to 22. Numbers are clamped, so "40" becomes
    // 30 and "8" becomes 12.
    val font = remember { mutableIntStateOf(store.setting("font", "22").toIntOrNull()?.coerceIn(12, 30) ?: 22) }
    val keepAwake = remember { mutableStateOf(store.setting("keep-awake", "off") == "on") }
    val sectionBackground = remember { mutableStateOf(store.setting("section-background", "plain")) }
    val revision = remember { mutableIntStateOf(0) }
    val openedBook = remember { mutableStateOf<Book?>(null) }
    val backupBusy = remember { mutableStateOf(false) }
    val cascadeScreen = remember { mutableStateOf<String?>(null) }
    val refreshTick = remember { mutableIntStateOf(0) }
    val readerError = remember { mutableStateOf<String?>(null) }
    // A missing or unparseable timestamp counts as 0.
    val catalogCheckedAt = remember { mutableLongStateOf(store.setting("catalog-last-checked", "0").toLongOrNull() ?: 0L) }
    val updating = remember { mutableStateOf(false) }
    val catalogStatus = remember { mutableStateOf("Сохранённый каталог доступен офлайн") }
    val lastRefreshAttempt = remember { mutableLongStateOf(0L) }
    val previewPosition = remember { mutableStateOf<ReadingPosition?>(null) }
    var handledNotification by remember { mutableIntStateOf(-1) }
    val seenMap = remember { mutableStateMapOf<String, Boolean>() }
    val syncGuard = remember { AtomicBoolean(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val sheetOpen = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // One fifth of the screen width minus 4, never below 40. For example, 360dp gives 68dp, and
    // 200dp gives 36, which is raised to 40.
    val navSize = (configuration.screenWidthDp / 5f - 4f).coerceAtLeast(40f).dp
    val newsRepository = remember { NewsRepository(context) }
    val onlineRepository = remember(store) { OnlineStoryRepository(context, session, store) }
    val stats = library.stats
    val personal = library.personal
    val notebook = library.notebook
    val deviceId = remember {
        val settings = context.getSharedPreferences("library-device", 0)
        val saved = settings.getString("id", null)
        // Created once per install and written with commit() rather than apply(), so the id is on
        // disk before any sync uses it. The "library-device" file is separate from account data,
        // so the id survives sign-in and sign-out.
        saved ?: UUID.randomUUID().toString().also { settings.edit().putString("id", it).commit() }
    }
    fun adapterFor(scope: AccountLibrary) = LibraryCloudAdapter(context, scope, repo, deviceId)
    fun engineFor(scope: AccountLibrary, cloud: LibraryCloudAdapter) = LibrarySyncEngine(context, session, scope, cloud)
    val adapter = remember(library) { adapterFor(library) }
    val engine = remember(library) { engineFor(library, adapter) }
    val accountScope = AccountLibrary.scope(session.profile())
    // Reuses the current library when the signed-in profile's scope matches its accountKey.
    // Otherwise it builds a separate AccountLibrary for that scope backed by guestStore.
    val accountLibrary = remember(accountScope, library) {
        if (accountScope == library.accountKey) library else AccountLibrary(context, accountScope, guestStore)
    }
    val accountAdapter = remember(accountLibrary) { adapterFor(accountLibrary) }
    val accountEngine = remember(accountLibrary) { engineFor(accountLibrary, accountAdapter) }
    val updates = rememberAppUpdates(context)
    AppUpdateForegroundCheck(updates, screen.value == "library")
    AppReviewPrompt(store, stats, screen.value == "library")
    val moods = remember { MoodRepository(context) }
    val appearance = remember { mutableStateOf(ReaderAppearance.load(store)) }
    val navigation = remember { AppNavigation(store) }
    // Recomputed only when revision changes, so writes to personal must bump revision to show up
    // here.
    val seenDates = remember(revision.intValue) { personal.seenDates() }
    val saveHolder = rememberSaveableStateHolder()

    LaunchedEffect(personal) { withContext(Dispatchers.IO) { loadPersonalLibrary(personal, repo) } }
    // Re-keyed on both values: onDispose clears the flag whenever the screen or the setting
    // changes, so leaving the reader or turning the setting off always drops keep-screen-on.
    DisposableEffect(screen.value, keepAwake.value) {
        val activity = context as ComponentActivity
        if (screen.value == "reader" && keepAwake.value) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    // Entering the library or catalog triggers a catalog refresh.
    LaunchedEffect(screen.value) {
        if (screen.value == "library" || screen.value == "catalog") refreshCatalog(scope, updating, lastRefreshAttempt, repo, store, session, personal, revision, catalogStatus, catalogCheckedAt)
    }
    DisposableEffect(context) {
        val owner = (context as ComponentActivity).lifecycle
        // Resuming the app refreshes the catalog on any screen, unlike the screen-keyed effect
        // above.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshCatalog(scope, updating, lastRefreshAttempt, repo, store, session, personal, revision, catalogStatus, catalogCheckedAt)
        }
        owner.addObserver(observer)
        onDispose { owner.removeObserver(observer) }
    }
    // A value of 0 means no return from sign-in, so the profile opens only after a real increment.
    LaunchedEffect(authReturnVersion) { if (authReturnVersion > 0) navigate(navigation, store, selected, backupBusy, screen, position, revision, previewPosition, "profile", replace = false) }
    LaunchedEffect(notificationVersion, openUpdates, notificationKind) {
        if (openUpdates) {
            navigate(navigation, store, selected, backupBusy, screen, position, revision, previewPosition, "settings", replace = false)
            updates.check(true)
        } else if (notificationVersion > 0 && notificationSlug == null && notificationKind in listOf("news", "releases")) navigate(navigation, store, selected, backupBusy, screen, position, revision, previewPosition, "news", replace = false)
    }
    // Вне экрана чтения библиотека синхронизируется раз в минуту, пока приложение на переднем плане.
    LaunchedEffect(engine, screen.value) {
        // Keying on screen cancels this loop when the reader opens and restarts it on leaving, so
        // no periodic sync runs while reading.
        if (screen.value == "reader") return@LaunchedEffect
        while (true) {
            // The loop keeps ticking in the background but syncs only while the activity is at
            // least RESUMED.
            if (engine.enabled && (context as ComponentActivity).lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // Any failure, including a network error, is swallowed and retried on the next
                // minute. revision only rises after a successful run, which recomputes seenDates
                // and re-runs the notification effect.
                try { withContext(Dispatchers.IO) { runSync(engine) }; revision.intValue += 1 } catch (_: Throwable) {}
            }
            delay(60_000)
        }
    }
    // handledNotification makes each notificationVersion open its details at most once. Keying on
    // revision lets the check run again after a sync bumps revision, so a slug missing from
    // repo.allBooks at first can still open later.
    LaunchedEffect(notificationSlug, notificationVersion, revision.intValue) { if (notificationSlug != null && handledNotification != notificationVersion && repo.allBooks.any { it.slug == notificationSlug }) { handledNotification = notificationVersion; details(navigation, store, selected, backupBusy, screen, position, revision, previewPosition, notificationSlug) } }
    val isNight = theme.value == "night"
    val palette = if (isNight) darkColorScheme(primary = Color(0xFFB8DAC8), secondaryContainer = Color(0xFF315347), onSecondaryContainer = Color(0xFFE1EEE6), background = Color(0xFF18221F), surface = Color(0xFF18221F), surfaceVariant = Color(0xFF31463A), onSurfaceVariant = Color(0xFFBED0C3), surfaceContainerHigh = Color(0xFF28342E), surfaceContainerHighest = Color(0xFF31463A))
    else lightColorScheme(primary = Green, secondaryContainer = Color(0xFFDFEBE0), onSecondaryContainer = Green, background = if (theme.value == "white") Color.White else Paper, surface = if (theme.value == "white") Color.White else Paper, onSurface = Ink, surfaceVariant = Color(0xFFE6E8DD), onSurfaceVariant = Color(0xFF536157), outline = Color(0xFF667A6B), outlineVariant = Color(0xFFD8DFD4), surfaceContainerHigh = Color(0xFFF1EFE6), surfaceContainerHighest = Color(0xFFE8E5D9))
    // The backdrop applies only when the setting is "site" and the current screen has an asset;
    // other screens keep the plain palette.
    val siteBackdrop = sectionBackground.value == "site" && sectionBackgroundAsset(screen.value) != null
    SideEffect {
        val activity = context as ComponentActivity
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // The backdrop is dark, so status bar icons switch to light there. Navigation bar icons
        // follow only the night theme.
        controller.isAppearanceLightStatusBars = !isNight && !siteBackdrop
        controller.isAppearanceLightNavigationBars = !isNight
    }
    // На фоне раздела сайта палитра переходит на светлый текст по тёмным поверхностям.
    val readableColors = if (siteBackdrop) palette.copy(primary = Color(0xFFE0EEE3), onPrimary = Green, onBackground = Color.White, surface = Color(0xFF23312B), onSurface = Color.White, surfaceVariant = Color(0xFF304239), onSurfaceVariant = Color(0xFFEBECE8), outline = Color(0xFFD0DCD3), outlineVariant = Color(0xFF789084), surfaceContainerHigh = Color(0xFF23312B), surfaceContainerHighest = Color(0xFF304239)) else palette
    val typography = Typography(
        headlineLarge = TextStyle(fontFamily = FontFamily.Serif, fontSize = 32.sp, lineHeight = 38.sp),
        headlineMedium = TextStyle(fontFamily = FontFamily.Serif, fontSize = 28.sp, lineHeight = 34.sp),
        titleLarge = TextStyle(fontFamily = FontFamily.Serif, fontSize = 24.sp, lineHeight = 30.sp),
    )
    // На фоне раздела сайта тексту добавляется тень.
    val readabilityShadow = Shadow(Color.Black.copy(alpha = 0.9f), Offset(0f, 1f), 5f)
    // Every text style gets the shadow on the backdrop. The unshadowed typography is still passed
    // to the body separately.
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
