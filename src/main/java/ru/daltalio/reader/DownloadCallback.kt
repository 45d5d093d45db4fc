/*
 * Wraps the inputs of daltalioContentDownload in one object that can be passed wherever a () ->
 * Unit is expected, keeping the Compose state holders, scope and repository it was built with.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

private class DownloadCallback(
    private val cancelled: AtomicBoolean,
    private val downloadErrors: SnapshotStateMap<String, String>,
    private val scope: CoroutineScope,
    private val selected: MutableState<String>,
    private val downloading: MutableState<String?>,
    private val downloadPercent: MutableIntState,
    private val repo: BookRepository,
    private val revision: MutableIntState,
    private val downloadFailure: MutableState<Pair<String, String>?>,
) : () -> Unit {
    /**
     * Each call forwards the same held references, so anything the call writes lands in the state
     * its creator supplied.
     */
    override fun invoke() = daltalioContentDownload(cancelled, downloadErrors, scope, selected, downloading, downloadPercent, repo, revision, downloadFailure)
}
