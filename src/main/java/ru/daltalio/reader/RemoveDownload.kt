/*
 * Removes a book's download on the IO dispatcher and reports the result: success bumps
 * localRevision and calls onRemoved, failure passes a message to onError.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeDownload(
    repo: BookRepository,
    book: Book,
    onRemoved: () -> Unit,
    localRevision: MutableIntState,
    onError: (String) -> Unit,
    busy: MutableState<String?>,
) {
    val result =
        runCatching {
            // runCatching also catches cancellation from here, which is rethrown below.
            withContext(Dispatchers.IO) {
                repo.removeDownload(book.slug)
            }
        }
    if (result.isSuccess) {
        localRevision.intValue += 1
        onRemoved()
    }
    // Fallback text is used when the exception carries no message. A cancelled scope stops here.
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it; onError(it.message ?: "Не удалось удалить загрузку") }
    // Skipped on cancellation, so busy keeps its value.
    busy.value = null
}
