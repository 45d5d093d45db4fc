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
