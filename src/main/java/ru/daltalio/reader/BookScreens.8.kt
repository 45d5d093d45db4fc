package ru.daltalio.reader

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// The profile screen hands its state and callbacks to the profile sections;
// the small state accessors below are used by the book screens.

@Composable fun ProfileScreen(
    repo: BookRepository,
    store: ReadingStore,
    session: SiteSession,
    revision: Int,
    onSettings: () -> Unit,
    onNotifications: () -> Unit,
    onProgress: () -> Unit = {},
    onNotebook: () -> Unit = {},
    onShelf: () -> Unit = {},
    onDownloads: () -> Unit = {},
    personal: PersonalLibraryStore? = null,
    stats: ReadingStats? = null,
    onChanged: () -> Unit = {},
    onAccountChanged: () -> Unit = {},
    syncEngine: LibrarySyncEngine? = null,
    guestImport: (@Composable () -> Unit)? = null,
    notebook: NotebookStore? = null,
    onBackupBusy: (Boolean) -> Unit = {},
) = ProfileSections(
    repo, store, session, revision, onSettings, onNotifications, onProgress,
    onNotebook, onShelf, onDownloads, personal, stats, onChanged, onAccountChanged, syncEngine, guestImport, notebook, onBackupBusy,
)

/**
 * Reading value inside a composable subscribes that caller to the state, so it recomposes when the
 * bitmap changes; null passes through unchanged and callers must handle a missing cover.
 */
private val State<Bitmap?>.cover get() = value

/**
 * Same subscription rule as cover; returns null whenever the state holds no information.
 */
private fun State<BookInformation?>.information(): BookInformation? = value
