/*
 * Saves an already encrypted backup to the chosen URI on the IO dispatcher and reports the outcome
 * in message. The byte array is zeroed in finally, so callers cannot reuse it after this call.
 */
package ru.daltalio.reader

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportLibraryBackup(
    bytes: ByteArray,
    onBusyChanged: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    message: MutableState<String>
) {
    onBusyChanged.markBusy(busy, true)
    try {
        withContext(Dispatchers.IO) {
            context.writeBackupFile(uri, bytes)
        }
        message.value = "Защищённая копия сохранена. Для восстановления понадобится её пароль."
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine stops without showing the write-failure
        // message.
        throw cause
    } catch (cause: Exception) {
        message.value = "Не удалось записать копию. Выберите другое место и повторите сохранение."
    } finally {
        // Wipe the encrypted payload from memory whatever the outcome.
        bytes.fill(0)
        onBusyChanged.markBusy(busy, false)
    }
}
