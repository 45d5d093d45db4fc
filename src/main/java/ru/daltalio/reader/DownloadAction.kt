/*
 * Adapts daltalioContentDownload into a callback that takes a slug, so callers can start a
 * download without holding the repository, coroutine scope or progress state themselves. Each
 * invoke forwards the nine captured values in constructor order, with the slug last.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/**
 * Here downloading holds a nullable string. The cancellation flag and error map are
 * shared references, so every holder sees changes.
 */
internal class DownloadAction(
    private val cancelled: AtomicBoolean,
    private val downloadErrors: SnapshotStateMap<String, String>,
    private val scope: CoroutineScope,
    private val selected: MutableState<String>,
    private val downloading: MutableState<String?>,
    private val downloadPercent: MutableIntState,
    private val repo: BookRepository,
    private val revision: MutableIntState,
    private val downloadFailure: MutableState<Pair<String, String>?>,
) : (String) -> Unit {
    /**
     * Repeated calls with different slugs share one downloading, downloadPercent and
     * downloadFailure holder, because the references are captured once.
     */
    override fun invoke(slug: String) = daltalioContentDownload(
        cancelled,
        downloadErrors,
        scope,
        selected,
        downloading,
        downloadPercent,
        repo,
        revision,
        downloadFailure,
        slug,
    )
}
