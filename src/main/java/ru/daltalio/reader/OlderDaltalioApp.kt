/*
 * Root Compose screen for the reader app, plus helpers that start or resume reading a book.
 * DaltalioApp restores its UI state from ReadingStore settings and keeps it across recompositions.
 * It toggles the keep-screen-on flag and the status bar appearance, and refreshes the catalog. It
 * picks a color scheme and typography, then passes every piece of state to appContent as a
 * getter/setter lambda pair. The helpers after it route the selected book by its reading mode.
 * They load online or graph content on Dispatchers.IO and hand the resulting position to resume or
 * open, reporting failures through setError.
 */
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.atomic.AtomicBoolean
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Light-theme background, used for every non-night theme except "white".
 */
val Paper = Color(0xFFF8F2E6)

/**
 * Primary and onSecondaryContainer color of the light scheme; also onPrimary when the site
 * background is shown.
 */
val Green = Color(0xFF28554B)

/**
 * Text color on surfaces in the light scheme.
 */
val Ink = Color(0xFF252D28)

/**
 * Each state value is seeded once from the store on first composition. A later change to the store
 * is not re-read here, only through the setters handed to appContent.
 */
@Composable
fun DaltalioApp(
    repo: BookRepository,
    store: ReadingStore,
    session: SiteSession,
    notificationSlug: String? = null,
    notificationVersion: Int = 0,
) {
    var screen by remember { mutableStateOf(store.setting("screen", "library")) }
    var selected by remember { mutableStateOf(store.setting("selected", "shinel")) }
    // The saved "mode" setting, defaulting to "original", is passed to store.latest as the second
    // argument, together with the selected slug.
    var mode by remember { mutableStateOf(store.latest(selected, store.setting("mode", "original"))) }
    var theme by remember { mutableStateOf(store.setting("theme", "paper")) }
    // The saved font size is parsed and clamped to 16..30. "40" becomes 30, "12" becomes 16, and a
    // non-numeric value such as "abc" falls back to 22.
    var textSize by remember { mutableIntStateOf(store.setting("font", "22").toIntOrNull()?.coerceIn(16, 30) ?: 22) }
    // Only the exact string "on" enables keep-awake; any other stored value counts as off.
    var keepReaderAwake by remember { mutableStateOf(store.setting("keep-awake", "off") == "on") }
    var sectionBackground by remember { mutableStateOf(store.setting("section-background", "plain")) }
    // Counter whose increments re-key the notification effect below, so a lookup that failed
    // earlier is retried after a catalog refresh.
    var revision by remember { mutableIntStateOf(0) }
    var onlineSlug by remember { mutableStateOf<String?>(null) }
    var onlineChapter by remember { mutableStateOf<String?>(null) }
    var chapter by remember { mutableIntStateOf(0) }
    var updatingLibrary by remember { mutableStateOf(false) }
    var catalogStatus by remember { mutableStateOf("Сохранённый каталог доступен офлайн") }
    // Starts at -1 so that every notificationVersion, including the default 0, counts as not yet
    // handled.
    var handledNotification by remember { mutableIntStateOf(-1) }
    // Held in remember so the same flag object survives recomposition; it is handed to appContent.
    val deepOpenInProgress = remember { AtomicBoolean(false) }
    val scope = rememberCoroutineScope()
    val appContext = LocalContext.current
    val news = remember { NewsRepository(appContext) }
    val online = remember { OnlineStoryRepository(appContext, session) }
    val stats = remember { ReadingStats(appContext) }
    var aboutOpen by remember { mutableStateOf(false) }
    var loginOpen by remember { mutableStateOf(false) }
    // Keyed on screen and keepReaderAwake. On any change, onDispose clears the flag before the new
    // effect runs, so the flag is only set while on "reader" with keep-awake on. The cast requires
    // LocalContext to be a ComponentActivity.
    DisposableEffect(screen, keepReaderAwake) {
        val window = (appContext as ComponentActivity).window
        if (screen == "reader" && keepReaderAwake) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // Restarts whenever screen changes and refreshes only on "library" or "catalog".
    LaunchedEffect(screen) {
        if (screen == "library" || screen == "catalog") {
            // The callbacks let refreshCatalog report progress, bump revision and set the status
            // text held here.
            refreshCatalog(scope, { updatingLibrary = it }, repo, session, { revision++ }, { catalogStatus = it })
        }
    }
    // Refreshes again on every ON_RESUME, whatever screen is shown. The observer is removed when
    // this effect leaves composition.
    DisposableEffect(appContext) {
        val lifecycle = (appContext as ComponentActivity).lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshCatalog(scope, { updatingLibrary = it }, repo, session, { revision++ }, { catalogStatus = it })
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Keyed on revision as well: if the notified slug is not yet in allBooks, nothing is marked
    // handled, and the next revision bump retries.
    LaunchedEffect(notificationSlug, notificationVersion, revision) {
        if (notificationSlug != null && handledNotification != notificationVersion) {
            if (repo.allBooks.any { it.slug == notificationSlug }) {
                // Marked handled before opening details, so the same version does not reopen the
                // book on later revisions.
                handledNotification = notificationVersion
                details(store, { selected = it }, { screen = it }, { revision++ }, notificationSlug)
            }
        }
    }
    // Theme values: "night" selects the dark scheme, "white" a white light scheme, and anything
    // else the paper light scheme.
    val nightTheme = theme == "night"
    val appScheme = if (nightTheme) {
        darkColorScheme(
            primary = Color(0xFFB8DAC8),
            secondaryContainer = Color(0xFF315347),
            onSecondaryContainer = Color(0xFFE1EEE6),
            background = Color(0xFF18221F),
            surface = Color(0xFF18221F),
            surfaceVariant = Color(0xFF31463A),
            onSurfaceVariant = Color(0xFFBED0C3),
            surfaceContainerHigh = Color(0xFF28342E),
            surfaceContainerHighest = Color(0xFF31463A)
        )
    } else {
        lightColorScheme(
            primary = Green,
            secondaryContainer = Color(0xFFDFEBE0),
            onSecondaryContainer = Green,
            background = if (theme == "white") Color.White else Paper,
            surface = if (theme == "white") Color.White else Paper,
            onSurface = Ink,
            surfaceVariant = Color(0xFFE6E8DD),
            onSurfaceVariant = Color(0xFF536157),
            outline = Color(0xFF667A6B),
            outlineVariant = Color(0xFFD8DFD4),
            surfaceContainerHigh = Color(0xFFF1EFE6),
            surfaceContainerHighest = Color(0xFFE8E5D9)
        )
    }
    // The site background applies only when the setting is "site" and the current screen has an
    // asset.
    val usesSiteBackground = sectionBackground == "site" && sectionBackgroundAsset(screen) != null
    SideEffect {
        val activity = appContext as ComponentActivity
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // Status bar icons use light appearance only outside night mode. Over a site background,
        // this holds only on "library".
        controller.isAppearanceLightStatusBars = !nightTheme && (!usesSiteBackground || screen == "library")
        controller.isAppearanceLightNavigationBars = !nightTheme
    }
    // Over a site background, light-on-dark colors replace the theme's surfaces and text colors,
    // whatever the theme.
    val colorScheme = if (usesSiteBackground) {
        appScheme.copy(
            primary = Color(0xFFE0EEE3),
            onPrimary = Green,
            onSurface = Color.White,
            onBackground = Color.White,
            onSurfaceVariant = Color(0xFFEBECE8),
            surface = Color(0xFF23312B),
            surfaceVariant = Color(0xFF304239),
            surfaceContainerHighest = Color(0xFF23312B),
            surfaceContainerLow = Color(0xFF304239),
            outline = Color(0xFFD0DCD3),
            outlineVariant = Color(0xFF789084)
        )
    } else appScheme
    // Only three headline and title styles are overridden with serif fonts; the remaining styles
    // keep the Material defaults.
    val baseTypography = Typography(
        headlineLarge = TextStyle(fontFamily = FontFamily.Serif, fontSize = 32.sp, lineHeight = 38.sp),
        headlineMedium = TextStyle(fontFamily = FontFamily.Serif, fontSize = 28.sp, lineHeight = 34.sp),
        titleLarge = TextStyle(fontFamily = FontFamily.Serif, fontSize = 24.sp, lineHeight = 30.sp)
    )
    // Every style gets the same black shadow: alpha 0.9, offset one pixel down, blur radius 5.
    // These shadowed styles are used only with the site background.
    val shadowedTypography = baseTypography.copy(
        headlineLarge = baseTypography.headlineLarge.copy(shadow = Shadow(Color.Black.copy(alpha = .9f), Offset(0f, 1f), 5f)),
        headlineMedium = baseTypography.headlineMedium.copy(shadow = Shadow(Color.Black.copy(alpha = .9f), Offset(0f, 1f), 5f)),
        titleLarge = baseTypography.titleLarge.copy(shadow = Shadow(Color.Black.copy(alpha = .9f), Offset(0f, 1f), 5f)),
        titleMedium = baseTypography.titleMedium.copy(shadow = Shadow(Color.Black.copy(alpha = .9f), Offset(0f, 1f), 5f)),
        titleSmall = baseTypography.titleSmall.copy(shadow = Shadow(Color.Black.copy(alpha = .9f), Offset(0f, 1f), 5f)),
        bodyLarge = baseTypography.bodyLarge.copy(shadow = Shadow(Color.Black.copy(alpha = .9f), Offset(0f, 1f), 5f)),
        bodyMedium = baseTypography.bodyMedium.copy(shadow = Shadow(Color.Black.copy(alpha = .9f), Offset(0f, 1f), 5f)),
        bodySmall = baseTypography.bodySmall.copy(shadow = Shadow(Color.Black.copy(alpha = .9f), Offset(0f, 1f), 5f)),
        labelLarge = baseTypography.labelLarge.copy(shadow = Shadow(Color.Black.copy(alpha = .9f), Offset(0f, 1f), 5f)),
        labelMedium = baseTypography.labelMedium.copy(shadow = Shadow(Color.Black.copy(alpha = .9f), Offset(0f, 1f), 5f)),
        labelSmall = baseTypography.labelSmall.copy(shadow = Shadow(Color.Black.copy(alpha = .9f), Offset(0f, 1f), 5f))
    )
    // appContent reads and writes this function's state only through the lambda pairs, such as {
    // screen } and { screen = it }.
    MaterialTheme(colorScheme, typography = if (usesSiteBackground) shadowedTypography else baseTypography) {
        appContent(
            usesSiteBackground, repo, appScheme, nightTheme, colorScheme,
            { screen }, { screen = it }, store, online, stats, scope, session,
            { revision }, { revision = it }, { selected }, { selected = it }, { mode }, { mode = it },
            { textSize }, { textSize = it }, { theme }, { theme = it }, { loginOpen }, { loginOpen = it },
            { onlineSlug }, { onlineSlug = it }, { aboutOpen }, { aboutOpen = it },
            baseTypography, deepOpenInProgress, news,
            { catalogStatus }, { catalogStatus = it }, { updatingLibrary }, { updatingLibrary = it },
            { onlineChapter }, { onlineChapter = it }, { chapter }, { chapter = it },
            { keepReaderAwake }, { keepReaderAwake = it }, { sectionBackground }, { sectionBackground = it }
        )
    }
}

/**
 * With a session, a new story is started from name and gender; without one, the existing story for
 * the slug is resumed. Both calls suspend, and startOnline runs this on Dispatchers.IO.
 */
internal suspend fun loadOnlineBlock(
    online: OnlineStoryRepository,
    slug: String,
    name: String,
    gender: String
): OnlineBlock = if (online.hasSession()) {
    online.startStory(slug, name, gender)
} else {
    online.resume(slug)
}

/**
 * Both branches load the same story. When the session is not ready, ensureStarted is called after
 * the story has loaded.
 */
internal suspend fun loadStoryWorld(
    repository: BookRepository,
    session: SiteSession,
    slugState: MutableState<String>
): StoryWorld = if (session.isReady) {
    repository.story(selectedSlug(slugState))
} else {
    repository.story(selectedSlug(slugState))
        .also { session.ensureStarted() }
}

/**
 * Restarts the selected book in original mode. It takes the latest saved original position or a
 * fallback at node "0", sequence 0, at the book's current edition. store.restartOriginal turns
 * that into the position passed to resume.
 */
internal fun restartOriginal(repository: BookRepository, store: ReadingStore, slugState: MutableState<String>, online: OnlineStoryRepository, positionState: MutableState<ReadingPosition>, screenState: MutableState<String>, revisionState: MutableIntState, errorState: MutableState<String>) {
    runCatching {
        // A missing manifest throws here, so the user sees "Текст недоступен" through onFailure.
        val book = repository.manifest(selectedSlug(slugState)) ?: error("Текст недоступен")
        val existing = store.latest(selectedSlug(slugState), "original")
        val fallback = ReadingPosition(slug = selectedSlug(slugState), mode = "original", revision = book.edition, path = "original", nodeId = "0", sequence = 0)
        resume(repository, online, store, slugState, positionState, screenState, revisionState, errorState, store.restartOriginal(existing ?: fallback, book.edition))
    }.onFailure { error -> setError(errorState, error.message ?: "Не удалось начать сначала") }
}

/**
 * Returns at once if an open is already running. Otherwise it clears pending, marks opening, and
 * captures the slug before launching, so a later selection change does not alter this request.
 */
internal fun startOnline(scope: CoroutineScope, opening: MutableState<Boolean>, pending: MutableState<Boolean>, slugState: MutableState<String>, online: OnlineStoryRepository, repository: BookRepository, store: ReadingStore, positionState: MutableState<ReadingPosition>, screenState: MutableState<String>, revisionState: MutableIntState, errorState: MutableState<String>, name: String, gender: String) {
    if (isOpening(opening)) return
    setPending(pending, false)
    setOpening(opening, true)
    val slug = selectedSlug(slugState)
    // runCatching catches load failures, so setOpening(false) runs after both success and failure.
    // On success, the block's position is resumed.
    scope.launch { runCatching { withContext(Dispatchers.IO) { loadOnlineBlock(online, slug, name, gender) } }.onSuccess { resume(repository, online, store, slugState, positionState, screenState, revisionState, errorState, it.position()) }.onFailure { setError(errorState, it.message ?: "Не удалось начать историю") }; setOpening(opening, false) }
}

/**
 * Does nothing when the selected slug is not in allBooks. "graph" books load their story world and
 * open in "interactive" mode. Other books resume the latest "online" position, or set pending to
 * true instead.
 */
private fun story(repository: BookRepository, scope: CoroutineScope, store: ReadingStore, slugState: MutableState<String>, opening: MutableState<Boolean>, session: SiteSession, positionState: MutableState<ReadingPosition>, screenState: MutableState<String>, revisionState: MutableIntState, errorState: MutableState<String>, online: OnlineStoryRepository, pending: MutableState<Boolean>, newRun: Boolean = false) {
    repository.allBooks.firstOrNull { it.slug == selectedSlug(slugState) }?.let { book ->
        if (book.readingMode == "graph") {
            // The opening flag prevents a second launch while a load is running; it is cleared at
            // the end of the coroutine.
            if (isOpening(opening).not()) {
                setOpening(opening, true)
                // If loading the story world fails, fall back to the story the repository already has.
                scope.launch { runCatching { withContext(Dispatchers.IO) { loadStoryWorld(repository, session, slugState) } }.onSuccess { open(repository, store, slugState, positionState, screenState, revisionState, errorState, "interactive", newRun) }.onFailure { error -> runCatching { repository.story(selectedSlug(slugState)) }.onSuccess { open(repository, store, slugState, positionState, screenState, revisionState, errorState, "interactive", newRun) }.onFailure { setError(errorState, error.message) } }; setOpening(opening, false) }
            }
        } else {
            // With newRun true, or with no saved online position, pending is set to true even when
            // a saved position exists.
            store.latest(selectedSlug(slugState), "online").takeIf { !newRun && it != null }?.let { resume(repository, online, store, slugState, positionState, screenState, revisionState, errorState, it) }
                ?: setPending(pending, true)
        }
    }
}
