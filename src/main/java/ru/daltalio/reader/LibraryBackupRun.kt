/*
 * Finishes the password dialog for a library backup. When saving, it encrypts the backup off the
 * main thread and opens the save-file picker; otherwise it decrypts the bytes in incoming and
 * stores the prepared restore. Failures land in passwordError with a message that fits the
 * direction, and the password array is wiped and busy cleared in every outcome.
 */
package ru.daltalio.reader

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runLibraryBackup(
    saving: Boolean,
    export: ManagedActivityResultLauncher<String, Uri?>,
    pass: CharArray,
    backup: FullLibraryBackup,
    outgoing: MutableState<ByteArray?>,
    dialog: MutableState<String?>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    visible: MutableState<Boolean>,
    passwordError: MutableState<String>,
    incoming: MutableState<ByteArray?>,
    prepared: MutableState<PreparedLibraryBackup?>,
    onBusyChanged: (Boolean) -> Unit,
    busy: MutableState<Boolean>
) {
    try {
        if (saving) {
            val bytes = withContext(Dispatchers.IO) { encryptBackup(backup, pass) }
            // Kept in state because launch only opens the picker, and the bytes are still needed
            // after a location is chosen.
            outgoing.value = bytes
            dialog.value = null
            clearPassword(password, confirmation, visible, passwordError)
            // Locale.ROOT keeps the date digits and separators independent of the device locale.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
            export.launch("ЧитальныйЗал-библиотека-$date.mvb")
        } else {
            // A null incoming throws here and is reported through the decrypt error message, like
            // a bad password.
            val bytes = requireNotNull(incoming.value)
            val result = withContext(Dispatchers.IO) { decryptAndPrepare(backup, bytes, pass) }
            prepared.value = result
            closeDialog(dialog, password, confirmation, visible, passwordError, incoming)
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        passwordError.value = cause.readableError(
            if (saving) {
                "Не удалось подготовить копию. Ваши записи остаются на телефоне."
            } else {
                "Неверный пароль или повреждённая копия. Данные телефона не изменены."
            }
        )
    } finally {
        // Wipe the password from memory whatever the outcome.
        pass.fill('\u0000')
        onBusyChanged.markBusy(busy, false)
    }
}
