/*
 * Keeps the app's store update state in Compose state and shows it in a dialog and in the
 * settings. AppUpdates passes checks, downloads and installs to an AppUpdateGateway and gets phase
 * changes back through the listener it sets up on construction, so snapshot, failure and prompt
 * change from gateway callbacks as well as from direct calls. rememberAppUpdates keeps one
 * instance per context and closes its gateway when that instance is dropped.
 * AppUpdateForegroundCheck runs the daily check on each resume and draws the dialog, and
 * UpdateSettingsActions reads the same state and offers forced checks.
 */
package ru.daltalio.reader

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

/**
 * The app's update state over the store gateway. A check without force runs at most once a day
 * ("checked-at" in the update preferences) and offers a found update in a dialog.
 */
class AppUpdates(private val gateway: AppUpdateGateway, private val preferences: UpdatePreferences) {
    var snapshot by mutableStateOf(AppUpdateSnapshot(UpdatePhase.IDLE))
        private set
    /**
     * Text about the last failed step, or null; while set, the dialog shows it instead of its
     * usual text and its confirm button opens the store page.
     */
    var failure by mutableStateOf<String?>(null)
        private set
    /** True while the dialog should offer the download, the install or the store page. */
    var prompt by mutableStateOf(false)
        private set

    init {
        // The incoming phase is compared with the old snapshot before the snapshot is replaced, so
        // the prompt opens only on the change into READY and not on repeated READY reports.
        gateway.listen { update ->
            // A finished download offers the install.
            if (update.phase == UpdatePhase.READY && snapshot.phase != UpdatePhase.READY) prompt = true
            snapshot = update
        }
    }

    fun check(force: Boolean) {
        val now = System.currentTimeMillis()
        if (snapshot.phase == UpdatePhase.CHECKING) return
        // Example: with checked-at three hours back the difference is 10,800,000 ms, which is
        // inside 0 until 86,400,000, so the check is skipped; a stored time in the future gives a
        // negative difference and lets the check run.
        if (!force && now - preferences.read("checked-at") in 0 until 24L * 60 * 60 * 1000) return
        // Written before the gateway answers, so a failed check also counts as the day's check for
        // later unforced calls.
        preferences.write("checked-at", now)
        failure = null
        snapshot = snapshot.copy(phase = UpdatePhase.CHECKING)
        gateway.check { result ->
            result.onSuccess {
                snapshot = it
                // A forced check never opens the dialog; an unforced one opens it only for an
                // available or already downloaded update and closes it otherwise.
                prompt = !force && (it.phase == UpdatePhase.AVAILABLE || it.phase == UpdatePhase.READY)
            }.onFailure {
                snapshot = AppUpdateSnapshot(UpdatePhase.UNAVAILABLE)
                failure = "Не удалось проверить обновления. Проверьте RuStore и подключение к интернету."
            }
        }
    }

    fun download() {
        failure = null
        // On success the dialog closes while the download runs, unless the listener already
        // reported READY, in which case it stays open to offer the install; on failure the still
        // open dialog switches to the store button.
        gateway.download { result ->
            result.onSuccess { if (snapshot.phase != UpdatePhase.READY) prompt = false }
                .onFailure { failure = "Не удалось скачать обновление. Его можно установить со страницы приложения в RuStore." }
        }
    }

    fun install() {
        prompt = false
        // The prompt is cleared first, so an install failure shows only in the settings section,
        // not in the dialog.
        gateway.install { result ->
            result.onFailure { failure = "Не удалось установить обновление. Его можно установить со страницы приложения в RuStore." }
        }
    }

    fun later() {
        prompt = false
        failure = null
    }

    fun openStore(context: Context) {
        prompt = false
        // Any error from starting the activity is dropped. FLAG_ACTIVITY_NEW_TASK lets the call
        // work with a context that is not an activity.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rustore.ru/catalog/app/${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    fun close() = gateway.close()
}

@Composable
fun rememberAppUpdates(context: Context): AppUpdates {
    val updates = remember(context) { AppUpdates(RuStoreUpdateGateway(context), AndroidUpdatePreferences(context)) }
    // A new context key gives a new instance, and this effect, keyed on that instance, closes the
    // old gateway when it is replaced or leaves composition.
    DisposableEffect(updates) { onDispose { updates.close() } }
    return updates
}

/** Checks while active and the app is in the foreground, and shows the update dialog. */
@Composable
fun AppUpdateForegroundCheck(updates: AppUpdates, active: Boolean) {
    val state by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val resumed = state.isAtLeast(Lifecycle.State.RESUMED)
    // Keyed on both values, so every return to RESUMED while active runs an unforced check, which
    // the daily limit in check then throttles.
    LaunchedEffect(active, resumed) { if (active && resumed) updates.check(false) }
    if (!active || !updates.prompt) return
    val context = LocalContext.current
    val failure = updates.failure
    val ready = updates.snapshot.phase == UpdatePhase.READY
    AlertDialog(
        onDismissRequest = updates::later,
        title = { Text(if (ready) "Обновление загружено" else "Доступно обновление") },
        text = { Text(failure ?: if (ready) "Установите новую версию, чтобы продолжить с ней." else "Версия ${updates.snapshot.versionName} готова к загрузке.") },
        confirmButton = {
            when {
                failure != null -> TextButton({ updates.openStore(context) }, content = ComposableSingletonsAppUpdatesKt.openStoreLabel)
                ready -> TextButton(updates::install, content = ComposableSingletonsAppUpdatesKt.installLabel)
                else -> TextButton(updates::download, content = ComposableSingletonsAppUpdatesKt.downloadLabel)
            }
        },
        dismissButton = { TextButton(updates::later, content = ComposableSingletonsAppUpdatesKt.laterLabel) },
    )
}

/** The update section of the settings: the state and the action it allows. */
@Composable
fun UpdateSettingsActions(updates: AppUpdates) {
    val context = LocalContext.current
    val snapshot = updates.snapshot
    Text("Обновления", style = MaterialTheme.typography.titleLarge)
    Text(
        when (snapshot.phase) {
            UpdatePhase.IDLE -> "Установлена версия ${BuildConfig.VERSION_NAME}."
            UpdatePhase.CHECKING -> "Проверяем обновления…"
            UpdatePhase.CURRENT -> "Установлена последняя версия."
            UpdatePhase.AVAILABLE -> "Доступна версия ${snapshot.versionName}."
            UpdatePhase.DOWNLOADING -> "Загружаем обновление…"
            UpdatePhase.READY -> "Обновление загружено и готово к установке."
            UpdatePhase.INSTALLING -> "Устанавливаем обновление…"
            UpdatePhase.UNAVAILABLE -> "Обновления через RuStore сейчас недоступны."
        },
        Modifier.padding(vertical = 8.dp),
    )
    if (snapshot.phase == UpdatePhase.DOWNLOADING) {
        val progress = snapshot.progress
        // A known progress draws a determinate bar; a null progress draws an indeterminate one.
        if (progress != null) LinearProgressIndicator({ progress }) else LinearProgressIndicator()
    }
    updates.failure?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    Row {
        // No action button is shown for CHECKING, DOWNLOADING or INSTALLING.
        when (snapshot.phase) {
            UpdatePhase.AVAILABLE -> Button(updates::download, content = ComposableSingletonsAppUpdatesKt.downloadLabel)
            UpdatePhase.READY -> Button(updates::install, content = ComposableSingletonsAppUpdatesKt.installLabel)
            UpdatePhase.IDLE, UpdatePhase.CURRENT, UpdatePhase.UNAVAILABLE ->
                OutlinedButton({ updates.check(true) }) { Text("Проверить обновления") }
            else -> {}
        }
    }
    TextButton({ updates.openStore(context) }, content = ComposableSingletonsAppUpdatesKt.openStoreLabel)
}
