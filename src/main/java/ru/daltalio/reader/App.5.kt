package ru.daltalio.reader

import android.content.Context
import android.graphics.Bitmap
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
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

// Bottom navigation bar, shown on every screen except book details.
@Composable
private fun bottomBarWithTheme(
    scheme: ColorScheme,
    typography: Typography,
    screen: MutableState<String>,
    navigation: AppNavigation,
    store: ReadingStore,
    barHidden: MutableState<Boolean>,
    progressSheet: MutableState<Boolean>,
    downloadScope: MutableState<String>,
    reportingContentId: MutableIntState,
    report: MutableState<String?>,
    labelWidth: Dp,
) {
    // No bar is composed at all on "details", so the content area there gets the full height
    // instead of holding an empty slot.
    if (screen.value != "details") {
        // The bar is themed with the scheme and typography passed in, not the enclosing theme, so
        // its colours and label style follow the caller's choice.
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
                        barHidden = barHidden,
                        store = store,
                        progressSheet = progressSheet,
                        downloadScope = downloadScope,
                        reportingContentId = reportingContentId,
                        report = report,
                        labelWidth = labelWidth,
                    )
                }
            }
        }
    }
}
/**
 * This is a RowScope extension because NavigationBarItem can only be called inside the
 * NavigationBar's row.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.navigationBarItems(
    screen: MutableState<String>,
    navigation: AppNavigation,
    barHidden: MutableState<Boolean>,
    store: ReadingStore,
    progressSheet: MutableState<Boolean>,
    downloadScope: MutableState<String>,
    reportingContentId: MutableIntState,
    report: MutableState<String?>,
    labelWidth: Dp,
) {
    // The keys must equal the screen.value strings used elsewhere, and their order is the
    // left-to-right tab order. The icon `when` falls through to AccountCircle, so a new key
    // without its own branch gets the profile icon.
    val items = listOf(
        "library" to "Главная",
        "catalog" to "Каталог",
        "atlas" to "Атлас",
        "news" to "Новости",
        "profile" to "Профиль",
    )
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
        // While barHidden is true the tabs are still drawn but ignore clicks.
        NavigationBarItem(
            selected = selected,
            enabled = !barHidden.value,
            onClick = { navigationItemClick(key, navigation, store, progressSheet, barHidden, screen, downloadScope, reportingContentId, report) },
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
 * The arguments are passed by position. progressSheet and barHidden are both
 * MutableState<Boolean>, so swapping them would still compile but update the wrong flag. The key
 * goes last here but first in the caller.
 */
private fun navigationItemClick(
    key: String,
    navigation: AppNavigation,
    store: ReadingStore,
    progressSheet: MutableState<Boolean>,
    barHidden: MutableState<Boolean>,
    screen: MutableState<String>,
    downloadScope: MutableState<String>,
    reportingContentId: MutableIntState,
    report: MutableState<String?>,
) {
    navigate(
        navigation,
        store,
        progressSheet,
        barHidden,
        screen,
        downloadScope,
        reportingContentId,
        report,
        key,
    )
}
/**
 * This wraps the current screen's body in the padding and saved-state scope. All other arguments
 * are passed through unchanged to contentBody.
 */
@Composable
private fun paddedContent(
    saveableStateHolder: SaveableStateHolder,
    screen: MutableState<String>,
    selectedBookId: MutableState<String>,
    contentRepository: BookRepository,
    navigation: AppNavigation,
    store: ReadingStore,
    scope: CoroutineScope,
    siteSession: SiteSession,
    accountLibrary: PersonalLibraryStore,
    coverCache: Map<String, Bitmap>,
    openBook: Book,
    desktopRepository: OnlineStoryRepository,
    connectionOnline: AtomicBoolean,
    moodRepository: MoodRepository,
    darkTheme: Boolean,
    newsRepository: NewsRepository,
    appUpdates: AppUpdates,
    readingStore: ReadingStore,
    readingStats: ReadingStats,
    muzliteNicks: SnapshotStateMap<String, String>,
    notebookStore: NotebookStore,
    accountLibrarySettings: AccountLibrary,
    accountLibrarySync: LibrarySyncEngine,
    onOpenProgress: () -> Unit,
    downloadScope: MutableState<String>,
    shelfItems: MutableIntState,
    detailBook: MutableState<Book?>,
    detailMoodKey: MutableState<String?>,
    details: MutableState<Map<Int, OnlineStoryDetails>>,
    detailsError: MutableState<String?>,
    latest: MutableState<List<OnlineStoryPreview>>,
    myBooksBusy: MutableLongState,
    detailLoading: MutableLongState,
    detailCacheScope: MutableState<String>,
    detailCacheScopeSeq: MutableIntState,
    latestMoodKey: MutableState<String?>,
    appNews: MutableState<List<AppNewsItem>>,
    appNewsLoading: MutableState<Boolean>,
    myBooksHome: MutableState<List<OnlineStoryPreview>>,
    usageRefreshKey: MutableIntState,
    usageServer: MutableState<ServerAppUsage?>,
    usageLoading: MutableState<Boolean>,
    usageError: MutableState<String?>,
    context: Context,
    primaryGithubRepository: AccountLibrary,
    githubHeaderOwner: String,
    updateProgressSnapshot: LibrarySyncEngine,
    siteBaseUrl: String,
    padding: PaddingValues,
) {
    // The padding from the parent is applied before fillMaxSize, so the content fills only the
    // area left inside it. The saved-state key for a book is "details:" plus the id, e.g.
    // "details:42". Every other screen shares one entry under its screen name, so coming back to a
    // tab restores its earlier state.
    Box(modifier = Modifier.padding(padding).fillMaxSize()) {
        // Each opened book gets its own saved state on the details screen.
        saveableStateHolder.SaveableStateProvider(
            key = if (screen.value == "details") "details:${selectedBookId.value}" else screen.value,
        ) {
            contentBody(
                contentRepository = contentRepository,
                navigation = navigation,
                store = store,
                scope = scope,
                siteSession = siteSession,
                accountLibrary = accountLibrary,
                coverCache = coverCache,
                openBook = openBook,
                desktopRepository = desktopRepository,
                connectionOnline = connectionOnline,
                moodRepository = moodRepository,
                darkTheme = darkTheme,
                newsRepository = newsRepository,
                appUpdates = appUpdates,
                readingStore = readingStore,
                readingStats = readingStats,
                muzliteNicks = muzliteNicks,
                notebookStore = notebookStore,
                accountLibrarySettings = accountLibrarySettings,
                accountLibrarySync = accountLibrarySync,
                onOpenProgress = onOpenProgress,
                screen = screen,
                selectedBookId = selectedBookId,
                downloadScope = downloadScope,
                shelfItems = shelfItems,
                detailBook = detailBook,
                detailMoodKey = detailMoodKey,
                details = details,
                detailsError = detailsError,
                latest = latest,
                myBooksBusy = myBooksBusy,
                detailLoading = detailLoading,
                detailCacheScope = detailCacheScope,
                detailCacheScopeSeq = detailCacheScopeSeq,
                latestMoodKey = latestMoodKey,
                appNews = appNews,
                appNewsLoading = appNewsLoading,
                myBooksHome = myBooksHome,
                usageRefreshKey = usageRefreshKey,
                usageServer = usageServer,
                usageLoading = usageLoading,
                usageError = usageError,
                context = context,
                primaryGithubRepository = primaryGithubRepository,
                githubHeaderOwner = githubHeaderOwner,
                updateProgressSnapshot = updateProgressSnapshot,
                siteBaseUrl = siteBaseUrl,
            )
        }
    }
}
