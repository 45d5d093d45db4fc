/*
 * Shows a Compose panel that offers, once per account, to copy a separate guest library's records
 * into the signed-in account's library. The confirm dialog opens a guest AccountLibrary on the IO
 * dispatcher, takes a snapshot through LibraryCloudAdapter and passes it to the sync engine. It
 * then stores a per-account flag in shared preferences. The busy, dialog and message state is
 * updated back on the composition's scope, and onChanged runs after a successful import or when
 * the user chooses to skip.
 */
package ru.daltalio.reader

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Import only adds the guest records to the account; the guest library itself is closed, not deleted.
@Composable
fun GuestLibraryImportPanel(
    context: Context,
    library: AccountLibrary,
    guestStore: ReadingStore,
    repo: BookRepository,
    deviceId: String,
    engine: LibrarySyncEngine,
    canActivate: Boolean = false,
    onChanged: () -> Unit
) {
    // Returns before any state is created, so the panel renders nothing for accounts that are not
    // cloud-eligible.
    if (!library.cloudEligible) return
    val preferences = remember { context.getSharedPreferences("library-import", Context.MODE_PRIVATE) }
    // Keyed on accountKey so that switching accounts re-reads that account's stored flag; a
    // missing key reads as false, which offers the import.
    var connected by remember(library.accountKey) {
        mutableStateOf(preferences.getBoolean(library.accountKey, false))
    }
    var showDialog by remember { mutableStateOf(false) }
    // While true, every button is disabled and the dialog can't be dismissed, so a second import
    // can't start from this panel.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxWidth().padding(top = 16.dp)) {
        Text("Сохранения до обновления", style = MaterialTheme.typography.titleMedium)
        Text(
            if (connected) "Сохранения телефона уже присоединены к этому аккаунту."
            else "Старые сохранения остаются в гостевой библиотеке. Их можно присоединить к текущему аккаунту.",
            Modifier.padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall
        )
        if (!connected) {
            OutlinedButton(onClick = { showDialog = true }, enabled = !busy) {
                Text("Присоединить мои записи")
            }
        }
        // Skipping calls onChanged without writing the preference, so the import is still offered
        // the next time the panel is shown.
        if (canActivate) {
            TextButton(onClick = onChanged, enabled = !busy) { Text("Продолжить без переноса") }
        }
        if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
    }

    if (showDialog) AlertDialog(
        onDismissRequest = { if (!busy) showDialog = false },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    scope.launch {
                        // Any exception from the snapshot, the engine or the commit is captured
                        // here and handled in onFailure instead of escaping the coroutine.
                        val result = runCatching {
                            withContext(Dispatchers.IO) {
                                // A fresh guest library is opened for each attempt, and the
                                // finally block closes it whether the import succeeds or fails.
                                val guest = AccountLibrary(context, "guest", guestStore)
                                try {
                                    val records = LibraryCloudAdapter(context, guest, repo, deviceId).snapshot()
                                    engine.importGuestRecords(records, deviceId)
                                    // A local marker keeps this panel from offering the import again for the account.
                                    preferences.edit().putBoolean(library.accountKey, true).commit()
                                } finally {
                                    guest.close()
                                }
                            }
                        }
                        // Setting connected hides the import button, and onChanged runs last so
                        // the caller sees the finished state.
                        result.onSuccess {
                            connected = true
                            showDialog = false
                            message = "Сохранения присоединены. Гостевая копия сохранена."
                            onChanged()
                        }.onFailure {
                            // connected stays false, so the button is offered again; the
                            // exception's message is shown if it has one.
                            message = it.message ?: "Не удалось присоединить записи. Гостевая библиотека сохранена."
                            showDialog = false
                        }
                        // Reached after either branch, so the buttons are re-enabled.
                        busy = false
                    }
                },
                enabled = !busy
            ) { Text(if (busy) "Присоединяем…" else "Присоединить") }
        },
        dismissButton = { TextButton(onClick = { showDialog = false }, enabled = !busy) { Text("Оставить в этой библиотеке") } },
        title = { Text("Присоединить сохранения к аккаунту") },
        text = { Text("Прочитанные страницы, заметки и выполненные серверные действия будут добавлены к записям этого аккаунта. Ничего не будет удалено.") }
    )
}
