package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/**
 * Every call passes the same AtomicBoolean, so its value is shared by all calls and readable
 * across threads without locking.
 */
private class DownloadCallback(
    private val cancelled: AtomicBoolean,
    private val scope: CoroutineScope,
    private val downloading: MutableState<String?>,
    private val selected: MutableState<String?>,
    private val downloadPercent: MutableIntState,
    private val repo: BookRepository,
    private val revision: MutableIntState,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = download(cancelled, scope, downloading, selected, downloadPercent, repo, revision, error)
}
