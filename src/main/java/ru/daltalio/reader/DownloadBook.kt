package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun downloadBook(
    repo: BookRepository,
    slug: String,
    downloadPercent: MutableIntState,
    cancelled: AtomicBoolean,
) {
    // Percent rounds down, so 50 of 200 gives 25. The flag is polled to cancel.
    repo.download(
        slug = slug,
        progress = { done, total -> downloadPercent.intValue = done * 100 / total },
        cancelled = { cancelled.get() },
    )
}

/**
 * Downloads the original text of [slug] (by default the selected book) for reading offline, one
 * download at a time. Setting [cancelled] stops it; a failure is kept per book and offered as the
 * pending failure, and the revision is bumped when it ends either way.
 */
internal fun daltalioContentDownload(
    cancelled: AtomicBoolean,
    downloadErrors: SnapshotStateMap<String, String>,
    scope: CoroutineScope,
    selected: MutableState<String>,
    downloading: MutableState<String?>,
    downloadPercent: MutableIntState,
    repo: BookRepository,
    revision: MutableIntState,
    downloadFailure: MutableState<Pair<String, String>?>,
    slug: String = selected.value,
) {
    if (downloading.value != null) return
    cancelled.set(false)
    downloading.value = slug
    downloadPercent.intValue = 0
    downloadErrors.remove(slug)
    scope.launch {
        try {
            withContext(Dispatchers.IO) { downloadBook(repo, slug, downloadPercent, cancelled) }
        } catch (error: Exception) {
            // A cancelled download is no failure: its verified fragments stay for the next try.
            if (!cancelled.get()) {
                val message = downloadFailureMessage(error)
                downloadErrors[slug] = message
                downloadFailure.value = slug to message
            }
        } finally {
            downloading.value = null
            revision.intValue += 1
        }
    }
}
