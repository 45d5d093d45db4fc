/*
 * Runs a restore on Dispatchers.IO and reports the outcome through Compose state. Success shows
 * the result and calls onChanged; failure shows a readable error. Both clear the prepared
 * candidate.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreLibraryBackup(
    backup: FullLibraryBackup?,
    candidate: PreparedLibraryBackup,
    onChanged: () -> Unit,
    onBusyChanged: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    prepared: MutableState<PreparedLibraryBackup?>
) {
    try {
        val result = withContext(Dispatchers.IO) {
            restoreCandidate(backup, candidate)
        }
        message.value = result
        prepared.value = null
        onChanged()
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation is not reported as a failed merge and the candidate is
        // kept.
        throw cancelled
    } catch (error: Exception) {
        prepared.value = null
        message.value = readableError(
            error,
            "Не удалось объединить копию. Данные телефона не изменены; исходный файл сохранён."
        )
    } finally {
        // Runs on every exit, cancellation included, so the busy flag and callback are always
        // reset.
        busy.value = false
        onBusyChanged(false)
    }
}
