/*
 * Works out when the next daily reading reminder is due and shows a Compose panel for turning
 * reminders on or off and choosing their hour. The panel seeds its switch and hour from the
 * "reading-reminders" shared preferences. Every change goes to ReadingReminderScheduler.configure
 * together with the current on/off flag and hour. On Android 13 and later, turning reminders on
 * first requests the notification permission when it is missing, and the result either enables
 * them or shows a refusal message.
 */
package ru.daltalio.reader

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Calendar
import java.util.TimeZone

/**
 * Returns epoch millis of the next hour:00 in zone that falls strictly after now. For example, at
 * 18:30 with hour 19 the result is today at 19:00, while at exactly 19:00:00.000 it is tomorrow at
 * 19:00.
 */
fun nextReadingReminder(now: Long, hour: Int, zone: TimeZone = TimeZone.getDefault()): Long {
    // Throws IllegalArgumentException for hours outside 0..23.
    require(hour in 0..23)
    val candidate = Calendar.getInstance(zone).apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // The comparison uses <= so that now itself is never returned, and adding a day lets Calendar
    // carry over month and year ends.
    if (candidate.timeInMillis <= now) candidate.add(Calendar.DAY_OF_MONTH, 1)
    return candidate.timeInMillis
}

@Composable
fun ReminderPanel(store: ReadingStore) {
    val context = LocalContext.current
    val prefs = remember(context) { context.getSharedPreferences("reading-reminders", Context.MODE_PRIVATE) }
    var enabled by remember { mutableStateOf(prefs.getBoolean("enabled", false)) }
    // Clamping keeps a bad stored hour inside the picker's range and the range that
    // nextReadingReminder requires.
    var hour by remember { mutableIntStateOf(prefs.getInt("hour", 19).coerceIn(0, 23)) }
    var message by remember { mutableStateOf("") }
    var timePicker by remember { mutableStateOf(false) }
    // The direct path and the permission callback both use this, so they give the same result.
    fun enableReminders() {
        enabled = true
        ReadingReminderScheduler.configure(context, true, hour)
        message = "Напомним около ${"%02d".format(hour)}:00. Время может немного меняться из-за режима энергосбережения."
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) enableReminders() else message = "Напоминания не включены: уведомления не разрешены."
    }
    fun setEnabled(value: Boolean) {
        if (!value) {
            enabled = false
            ReadingReminderScheduler.configure(context, false, hour)
            message = "Напоминания выключены"
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            enableReminders()
        } else launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    Text("Напоминать о чтении", style = MaterialTheme.typography.titleLarge)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("Ежедневное напоминание на этом телефоне", Modifier.weight(1f)); Switch(enabled, ::setEnabled)
    }
    Text("По вашему желанию, без интернета. Если вы недавно читали, напоминание пропустим.", style = MaterialTheme.typography.bodySmall)
    Box {
        OutlinedButton(onClick = { timePicker = true }) { Text("Время: около ${"%02d".format(hour)}:00") }
        DropdownMenu(timePicker, { timePicker = false }) {
            repeat(24) { value ->
                DropdownMenuItem(
                    text = { Text("${"%02d".format(value)}:00") },
                    onClick = {
                        hour = value
                        timePicker = false
                        ReadingReminderScheduler.configure(context, enabled, hour)
                    }
                )
            }
        }
    }
    // The message starts empty, so nothing shows until an action sets it.
    if (message.isNotBlank()) Text(message, Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.bodySmall)
}
