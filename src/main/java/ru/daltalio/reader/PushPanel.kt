/*
 * Renders the push-notification settings: a master switch, one switch per ReaderPushCategory
 * topic, a warning with a settings shortcut when Android blocks notifications, status and issue
 * texts, then ReminderPanel. Turning the master switch on may first request POST_NOTIFICATIONS,
 * then subscribe checks RuStore push availability before storing "push" = "on". Choices are kept
 * through store.setting under "push" and "push:<topic>", and each change is followed by
 * ReaderPushRuntime.synchronize. The issue text is re-read whenever ReaderPushRuntime's
 * preferences change.
 */
package ru.daltalio.reader

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.pushclient.RuStorePushClient

@Composable
internal fun PushPanel(store: ReadingStore) {
    val context = LocalContext.current
    // The master switch starts from the stored "push" value; a missing value counts as "off".
    var enabled by remember { mutableStateOf(store.setting("push", "off") == "on") }
    // While true, all switches and the retry button are disabled; every branch of subscribe resets
    // it.
    var pending by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Counter that only serves as a remember key, forcing category values to be re-read from the
    // store after a toggle.
    var refresh by remember { mutableIntStateOf(0) }
    var issue by remember { mutableStateOf(ReaderPushRuntime.issue(context)) }
    // Keeps issue current while the panel is shown; the listener is unregistered when context
    // changes or the panel leaves composition.
    DisposableEffect(context) {
        val settings = ReaderPushRuntime.preferences(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            issue = ReaderPushRuntime.issue(context)
        }
        settings.registerOnSharedPreferenceChangeListener(listener)
        onDispose { settings.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Channels are created first, then availability is checked asynchronously; only a result other
    // than Unavailable stores "on" and sets enabled, while the other outcomes leave it unchanged
    // and report through ReaderPushRuntime.unavailable.
    fun subscribe() {
        pending = true
        runCatching {
            ReaderPushSettings.createChannels(context)
            RuStorePushClient.checkPushAvailability().addOnSuccessListener { result ->
                if (result is FeatureAvailabilityResult.Unavailable) {
                    pending = false
                    message = "Доставка пока недоступна. Проверьте RuStore и подключение к интернету."
                    ReaderPushRuntime.unavailable(context)
                    return@addOnSuccessListener
                }
                store.setting("push", "on", true)
                enabled = true
                pending = false
                ReaderPushRuntime.synchronize(context, store)
                message = "Настройки уведомлений сохранены. Выберите интересующие вас темы."
            }.addOnFailureListener { error ->
                pending = false
                message = "Сервис доставки пока недоступен. Проверьте RuStore и сеть."
                ReaderPushRuntime.unavailable(context, pushFailureCode(error))
            }
        }.onFailure { error ->
            pending = false
            message = "Не удалось подключить уведомления на этом телефоне. Чтение доступно."
            ReaderPushRuntime.unavailable(context, pushFailureCode(error))
        }
    }
    // Granting continues into subscribe; denying leaves the switch off and only shows a hint.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) subscribe()
        else message = "Можно продолжать читать без уведомлений. Разрешение можно изменить в настройках телефона."
    }
    Text("Push-уведомления", style = MaterialTheme.typography.titleLarge)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("Получать сообщения МИРвКНИГЕ", Modifier.weight(1f))
        Switch(enabled, {
            // On Android 13 and later the runtime permission is requested first if missing; older
            // versions subscribe directly.
            if (it) if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                permission.launch(Manifest.permission.POST_NOTIFICATIONS) else subscribe()
            else {
                // Turning off needs no availability check and takes effect at once.
                enabled = false
                store.setting("push", "off", true)
                ReaderPushRuntime.synchronize(context, store)
                val manager = context.getSystemService(NotificationManager::class.java)!!
                // Shown notifications are matched by channel id against category topics, so only
                // channels named after a topic are cleared.
                val project = ReaderPushCategory.entries.map { category -> category.topic }
                manager.activeNotifications.filter { notification -> notification.notification.channelId in project }
                    .forEach { notification -> manager.cancel(notification.id) }
                message = "Сообщения проекта отключены"
            }
        }, enabled = !pending)
    }
    ReaderPushCategory.entries.forEach { category ->
        val categoryOn = remember(category, refresh) { store.setting("push:${category.topic}", "on") == "on" }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(category.label, Modifier.weight(1f))
            // Category switches are usable only while the master switch is on and no subscription
            // is pending.
            Switch(categoryOn, { checked ->
                store.setting("push:${category.topic}", if (checked) "on" else "off", true)
                refresh++
                ReaderPushRuntime.synchronize(context, store)
            }, enabled = enabled && !pending)
        }
    }
    // Checked on every recomposition, so the warning follows the system setting when the panel is
    // redrawn.
    if (!context.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()) {
        Text(
            "Android запрещает показ уведомлений. Разрешите их в настройках телефона.",
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton({
            // Failure to open the system screen is ignored.
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                )
            }
        }) { Text("Открыть настройки") }
    }
    if (message.isNotBlank()) Text(message, Modifier.padding(vertical = 10.dp))
    if (issue.isNotBlank()) {
        Text(
            issue,
            Modifier.padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        // Retry runs initialize only when applicationContext is an Application; the new issue text
        // arrives through the preference listener.
        TextButton({ (context.applicationContext as? Application)?.let(ReaderPushRuntime::initialize) }, enabled = !pending) {
            Text("Проверить снова")
        }
    }
    HorizontalDivider(Modifier.padding(vertical = 20.dp))
    ReminderPanel(store)
}
