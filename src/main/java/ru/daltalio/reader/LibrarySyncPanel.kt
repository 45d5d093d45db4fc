/*
 * Shows a settings panel that turns library sync with the user's account on or off, runs a manual
 * sync, and lets the user settle records that changed both on the phone and on the site. All panel
 * state is remembered per `engine.accountKey`. Every user action goes through `launchOperation`.
 * It runs the engine call and `engine.conflicts()` on the IO dispatcher, then publishes the
 * returned message, the conflict list and the engine's enabled flag. Choosing a conflict opens a
 * dialog that draws both sides with `SyncConflictVariant`, then resolves the conflict as "local",
 * "remote" or "merge" and syncs again.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LibrarySyncPanel(
    engine: LibrarySyncEngine,
    onChanged: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val accountKey = engine.accountKey
    // Every state holder is keyed on `accountKey`, so switching accounts drops the previous
    // account's status, conflicts, selection and busy flag instead of showing them for the new
    // one.
    val enabled = remember(accountKey) { mutableStateOf(engine.enabled) }
    val busy = remember(accountKey) { mutableStateOf(false) }
    val status = remember(accountKey) { mutableStateOf("") }
    val conflicts = remember(accountKey) { mutableStateOf(emptyList<LibraryConflict>()) }
    val selected = remember(accountKey) { mutableStateOf<LibraryConflict?>(null) }
    // The coroutine reads `onChanged` through this holder, so a callback that the caller replaces
    // while an operation runs is still the one invoked at the end.
    val notifyChanged = rememberUpdatedState(onChanged)

    // Allows one operation at a time: a call made while `busy` is set returns without doing
    // anything. The lambda runs off the main thread and must return the status text to display.
    fun launchOperation(operation: () -> String) {
        if (busy.value) return
        busy.value = true
        scope.launch {
            try {
                // The conflict list is read in the same IO block right after the operation, so the
                // list shown reflects the state after the operation. If `operation` throws, this
                // read is skipped and the catch branch re-reads it.
                val (message, found) = withContext(Dispatchers.IO) { operation() to engine.conflicts() }
                status.value = message
                conflicts.value = found
                enabled.value = engine.enabled
                notifyChanged.value()
            } catch (error: CancellationException) {
                // Rethrowing cancellation lets the coroutine stop when the panel leaves
                // composition, instead of reporting the cancellation as a sync failure.
                throw error
            } catch (error: Exception) {
                // The error text is cut to 500 characters. A null or blank message falls back to
                // the fixed notice that the local library is kept.
                status.value = error.message?.take(500)?.takeIf(String::isNotBlank)
                    ?: "Не удалось связаться с сайтом. Локальная библиотека сохранена."
                // A second, separate read of the conflicts keeps the list current even after the
                // operation failed.
                try {
                    conflicts.value = withContext(Dispatchers.IO) { engine.conflicts() }
                } catch (detailError: CancellationException) {
                    throw detailError
                } catch (_: Exception) {
                    // Keep the top-level sync error visible.
                }
                // Callers are notified on failure too, because the operation can change engine
                // state, such as `engine.enabled`, before it throws.
                notifyChanged.value()
            } finally {
                // The switch reflects what the engine actually holds. For example, if the user
                // turns sync on and `sync()` then throws, the switch shows the engine's current
                // `enabled` value rather than the requested one.
                enabled.value = engine.enabled
                busy.value = false
            }
        }
    }


    // Loads the pending conflicts when the panel first appears and again on each account change. A
    // read failure only sets a status message and leaves the list unchanged.
    LaunchedEffect(accountKey) {
        try {
            conflicts.value = withContext(Dispatchers.IO) { engine.conflicts() }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            status.value = "Не удалось прочитать журнал синхронизации. Попробуйте ещё раз."
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Библиотека на сайте и в приложении", style = MaterialTheme.typography.titleLarge)
        Text(
            "По вашему желанию сохраним в аккаунте место чтения, закладки, списки, цитаты с заметками и прогресс. Скачанные книги остаются на телефоне.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Синхронизация с моим аккаунтом", modifier = Modifier.weight(1f))
            Switch(
                checked = enabled.value,
                enabled = !busy.value,
                onCheckedChange = { wanted ->
                    launchOperation {
                        // The engine flag is written inside the operation, before any sync.
                        // Turning sync on returns `sync()`'s own message, while turning it off
                        // returns a fixed text and does not contact the site.
                        engine.enabled = wanted
                        if (wanted) engine.sync()
                        else "Синхронизация выключена. Данные на телефоне и в аккаунте не удалены."
                    }
                },
            )
        }
        if (enabled.value) {
            OutlinedButton(
                onClick = { launchOperation { engine.sync() } },
                enabled = !busy.value,
            ) {
                Text(if (busy.value) "Синхронизируем…" else "Синхронизировать сейчас")
            }
        }
        // The hint that data stays on the phone appears only while no status exists, so any
        // operation result replaces it.
        if (!enabled.value && status.value.isBlank()) {
            Text(
                "Сейчас данные остаются на этом телефоне. Синхронизацию можно включить в любой момент.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (status.value.isNotBlank()) {
            Text(status.value, style = MaterialTheme.typography.bodyMedium)
        }
        if (conflicts.value.isNotEmpty()) {
            Text("Нужно выбрать версию: ${conflicts.value.size}", style = MaterialTheme.typography.titleMedium)
            Text(
                "Одна запись изменилась на телефоне и на сайте. Выберите нужный вариант; автоматически затирать его не будем.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Each conflict gets one button. Its caption comes from the local payload, or from the
            // remote payload when the local one is null. Within that payload a blank title falls
            // back to the slug, then to a generic word.
            conflicts.value.forEach { conflict ->
                val payload = conflict.local.payload ?: conflict.remote.payload
                val title = payload?.optString("title")?.takeIf(String::isNotBlank)
                    ?: payload?.optString("slug")?.takeIf(String::isNotBlank)
                    ?: "Книга"
                OutlinedButton(
                    onClick = { selected.value = conflict },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                ) {
                    Text("${syncCollectionName(conflict.collection)} · ${title.take(100)}")
                }
            }
        }

        // The dialog is visible while `selected` holds a conflict. Outside taps and the "later"
        // button cannot close it while an operation runs.
        selected.value?.let { conflict ->
            AlertDialog(
                onDismissRequest = { if (!busy.value) selected.value = null },
                title = { Text("${syncCollectionName(conflict.collection)}: два варианта") },
                text = {
                    Column(
                        Modifier
                            .heightIn(max = 460.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("Выберите, какой вариант использовать на телефоне и сайте. Удаление записи тоже считается изменением.")
                        SyncConflictVariant("На этом телефоне", conflict.local)
                        HorizontalDivider()
                        SyncConflictVariant("На сайте", conflict.remote)
                        // This hint must use the same condition as the merge button below. Merging
                        // is offered only for notes where neither side is deleted.
                        if (
                            conflict.collection == "notes" &&
                            conflict.local.deleted == false &&
                            conflict.remote.deleted == false
                        ) {
                            Text(
                                "«Объединить тексты» сохранит тексты обеих заметок в одной записи.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                },
                confirmButton = {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The selection is cleared before the operation starts. Resolve and sync
                        // run in one operation, so the choice is pushed to the site and the
                        // conflict list is refreshed together.
                        Button(
                            onClick = {
                                selected.value = null
                                launchOperation {
                                    engine.resolve(conflict.id, "local")
                                    engine.sync()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                        ) {
                            // When the chosen side is a deletion, the label says so, because
                            // picking it removes the record in both places.
                            Text(if (conflict.local.deleted) "С телефона: удалить запись" else "Выбрать с телефона")
                        }
                        OutlinedButton(
                            onClick = {
                                selected.value = null
                                launchOperation {
                                    engine.resolve(conflict.id, "remote")
                                    engine.sync()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                        ) {
                            Text(if (conflict.remote.deleted) "С сайта: удалить запись" else "Выбрать с сайта")
                        }
                        if (
                            conflict.collection == "notes" &&
                            conflict.local.deleted == false &&
                            conflict.remote.deleted == false
                        ) {
                            OutlinedButton(
                                onClick = {
                                    selected.value = null
                                    launchOperation {
                                        engine.resolve(conflict.id, "merge")
                                        engine.sync()
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy.value,
                            ) { Text("Объединить тексты") }
                        }
                    }
                },
                dismissButton = {
                    TextButton(onClick = { selected.value = null }, enabled = !busy.value) {
                        Text("Позже")
                    }
                },
            )
        }
    }
}

/**
 * Draws one side of a conflict. A deleted record or a null payload ends the drawing after its
 * label, so the per-collection details below always have a payload.
 */
@Composable
private fun SyncConflictVariant(label: String, record: CloudRecord) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = MaterialTheme.typography.titleMedium)
        if (record.deleted) {
            Text("Запись удалена.")
            return
        }
        val payload = record.payload
        if (payload == null) {
            Text("Содержимое записи недоступно.")
            return
        }
        // `distinct` keeps a value that appears under several keys, for example a title equal to
        // the slug, from being shown twice.
        listOf("title", "author", "slug").mapNotNull { key ->
            payload.optString(key).takeIf { it.isNotBlank() }
        }.distinct().forEach { Text(it.take(240)) }
        // The key `updated` is preferred, and `lastReadAt` is its fallback. Non-positive values
        // are hidden. The value is read as epoch milliseconds and formatted in the device's short
        // date and time style.
        payload.optLong("updated", payload.optLong("lastReadAt", 0)).takeIf { it > 0 }?.let { updated ->
            Text(
                "Изменено: ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(updated))}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        when (record.collection) {
            "positions", "bookmarks" -> {
                val fragment = payload.optString("fragment")
                // In original mode a numeric fragment is a zero-based part index.
                val index = fragment.takeIf {
                    payload.optString("mode") == "original" && it.toIntOrNull() != null
                }?.toLong()
                Text(
                    index?.let { "Часть текста: ${it + 1}" }
                        ?: "Раздел: ${fragment.take(120)}",
                )
                // The offset is shown only when the key exists, so a missing offset is not
                // displayed as 0.
                if (payload.has("offset")) Text("Позиция в тексте: ${payload.optLong("offset")}")
                payload.optString("mode").takeIf(String::isNotBlank)?.let {
                    Text(if (it == "original") "Оригинал" else "Альтернативная версия")
                }
                listOf("label", "runName").mapNotNull { key ->
                    payload.optString(key).takeIf(String::isNotBlank)
                }.forEach { Text(it.take(240)) }
            }

            "statistics" -> {
                // Minutes come from `activeMillis`, or from `active_ms` as a fallback. Negative
                // values are clamped to zero, and the division is integer, so 150000 ms shows as 2
                // minutes.
                Text("Время чтения: ${(payload.optLong("activeMillis", payload.optLong("active_ms", 0)).coerceAtLeast(0) / 60_000)} мин")
                // Either spelling of the completion key, when present and non-null, marks the work
                // as read.
                if (!payload.isNull("completedAt") || !payload.isNull("completed_at")) {
                    Text("Произведение отмечено прочитанным")
                }
            }

            "shelf" -> {
                // All three shelf flags are always listed with yes or no, so the two sides can be
                // compared line by line.
                listOf("favorite" to "В избранном", "queued" to "Хочу прочитать", "read" to "Прочитано")
                    .forEach { (key, title) -> Text("$title: ${if (payload.optBoolean(key)) "да" else "нет"}") }
            }

            "notes" -> {
                // The quote appears only when it is non-blank. The note line always appears, with
                // a placeholder for an empty note, and both texts are cut to 20000 characters.
                val quote = payload.optString("quote").takeIf(String::isNotBlank)
                if (quote != null) {
                    Text("Цитата:")
                    Text(quote.take(20000))
                }
                Text("Заметка:")
                Text((payload.optString("note").takeIf(String::isNotBlank) ?: "Без заметки").take(20000))
            }
        }
    }
}

/**
 * Maps a collection key to its display name. Any unknown key gets the generic library-record
 * label.
 */
private fun syncCollectionName(collection: String): String = when (collection) {
    "positions" -> "Место чтения"
    "bookmarks" -> "Закладка"
    "shelf" -> "Моя библиотека"
    "notes" -> "Цитата и заметка"
    "statistics" -> "Прогресс чтения"
    else -> "Запись библиотеки"
}
