package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import java.util.concurrent.atomic.AtomicBoolean

private suspend fun downloadBook(
    repo: BookRepository,
    slug: String,
    downloadPercent: MutableIntState,
    cancelled: AtomicBoolean,
) {
    // Percent rounds down, so 50 of 200 gives 25. The flag is polled to cancel.
    repo.download(
        slug = slug,
        onProgress = { done, total -> downloadPercent.intValue = done * 100 / total },
        isCancelled = { cancelled.get() },
    )
}
