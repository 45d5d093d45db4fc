package ru.daltalio.reader

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

// Small state setters and callbacks that the Daltalio screens use for settings, the guest
// library import, downloads and restarts.
// Declared elsewhere in App.kt and used here:
// fun setKeepAwake(state: MutableState<Boolean>, value: Boolean)
// fun getActivationCount(state: MutableIntState): Int
// fun getDownloadUrl(state: MutableState<String>): String?
// fun download(started: AtomicBoolean, progressMap: SnapshotStateMap<String, Int>, scope: CoroutineScope, labelState: MutableState<String>, urlState: MutableState<String>, percentState: MutableIntState, repository: BookRepository, totalState: MutableIntState, targetState: MutableState<Pair<String, String>?>, siteUrl: String)

private fun setSiteProfile(
    state: MutableState<SiteProfile>,
    value: SiteProfile
): Unit {
  state.value = value
}

private fun onSectionBackgroundChanged(
  background: String,
  preferences: ReadingStore,
  sectionBackground: MutableState<String>
): Unit {
    setSectionBackground(sectionBackground, background)
    // The in-memory state is set first so the screen updates at once. The value is then saved
    // under "section-background" with the same string that was applied.
    preferences.setting("section-background", background, true)
}

private fun onKeepAwakeChanged(
    value: Boolean,
    preferences: ReadingStore,
    keepAwake: MutableState<Boolean>,
): Unit {
    setKeepAwake(keepAwake, value)
    // The stored value is the string "on" or "off", not a Boolean. Anything that reads
    // "keep-awake" back must compare against those two words.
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

/**
 * Unlike the other setters here, this one is internal and can be called from elsewhere in the
 * module.
 */
internal fun setPageIndex(
  state: MutableIntState,
  value: Int
): Unit {
  state.intValue = value
}

private fun setDownloadTarget(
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
  preferences: ReadingStore,
  repository: BookRepository,
  siteUrl: String,
  syncEngine: LibrarySyncEngine,
  guest: AccountLibrary,
  accountKey: String,
  retry: () -> Unit,
  activationCount: MutableIntState
): Unit {
  // This is computed on each composition of this panel and passed to the panel as a plain Boolean.
  val isGuest: Boolean = guest.isGuest()
  // Marks the account as activated, notifies the caller and bumps the activation counter.
  val importTriggered = remember(applicationContext, accountKey, retry) {
    {
      // commit() writes synchronously, so the "activated:" flag for this account is stored before
      // retry() runs. The key includes accountKey, so each account keeps its own flag.
      applicationContext.getSharedPreferences("library-accounts", Context.MODE_PRIVATE).edit()
          .putBoolean("activated:$accountKey", true)
          .commit()
      retry()
      // This reads the counter and then writes it back plus one, so each import adds exactly one.
      // For example, 2 becomes 3.
      setActivationCount(activationCount, getActivationCount(activationCount) + 1)
    }
  }
  // importTriggered is remembered, so the panel gets the same callback instance across
  // recompositions until one of its keys changes.
  GuestLibraryImportPanel(
      applicationContext,
      library,
      preferences,
      repository,
      siteUrl,
      syncEngine,
      isGuest,
      importTriggered
  )
}

@Composable
private fun downloadButton(
  started: AtomicBoolean,
  scope: CoroutineScope,
  repository: BookRepository,
  siteUrl: String,
  urlState: MutableState<String>,
  targetState: MutableState<Pair<String, String>?>,
  progressMap: SnapshotStateMap<String, Int>,
  labelState: MutableState<String>,
  percentState: MutableIntState,
  totalState: MutableIntState,
): Unit {
  // The button is only usable while no download URL is set.
  val enabled: Boolean = getDownloadUrl(urlState) == null
  // The lambda is rebuilt only when started, scope, repository or siteUrl change. The state
  // holders it passes on are the ones captured when it was last built.
  val onClick = remember(started, scope, repository, siteUrl) {
    {
      startDownload(
          siteUrl, targetState, started, progressMap, scope, labelState, urlState, percentState, repository,
          totalState
      )
    }
  }
  TextButton(onClick = onClick, enabled = enabled) {
    Text("Повторить")
  }
}

private fun startDownload(
  siteUrl: String,
  targetState: MutableState<Pair<String, String>?>,
  started: AtomicBoolean,
  progressMap: SnapshotStateMap<String, Int>,
  scope: CoroutineScope,
  labelState: MutableState<String>,
  urlState: MutableState<String>,
  percentState: MutableIntState,
  repository: BookRepository,
  totalState: MutableIntState,
): Unit {
    // The previous download target is cleared before download() starts, so download() always
    // begins with targetState set to null.
    setDownloadTarget(targetState, null)
    download(started, progressMap, scope, labelState, urlState, percentState, repository, totalState, targetState,
        siteUrl)
}

// Recomposes the app with the same arguments.
@Composable
private fun restartApp(
  repository: BookRepository,
  preferences: ReadingStore,
  siteSession: SiteSession,
  initialSiteUrl: String,
  initialSection: Int,
  initialTab: Int,
  initialGuide: Boolean,
  accountKey: String
): Unit {
  DaltalioApp(
      repository, preferences, siteSession, initialSiteUrl, initialSection, initialTab, initialGuide, accountKey
  )
}

// Recomposes the content with the same arguments.
@Composable
private fun restartContent(
  repository: BookRepository,
  preferences: ReadingStore,
  siteSession: SiteSession,
  siteUrl: String,
  initialSection: Int,
  initialTab: Int,
  initialGuide: Boolean,
  accountKey: String,
  library: AccountLibrary,
  libraryStore: ReadingStore,
  dispatchReaderCommand: () -> Unit
): Unit {
  DaltalioContent(
      repository, preferences, siteSession, siteUrl, initialSection, initialTab, initialGuide, accountKey, library,
      libraryStore, dispatchReaderCommand
  )
}
