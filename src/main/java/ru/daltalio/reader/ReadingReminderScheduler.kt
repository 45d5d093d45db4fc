/*
 * Arms a reading-reminder alarm and posts the reminder notification. configure stores the enabled
 * flag and hour in the reading-reminders preferences, then calls schedule, which either sets or
 * cancels a single broadcast alarm for the stored hour. receive re-arms the next alarm first. It
 * then posts nothing if notification permission is missing or reading was recent. The REQUEST code
 * serves as the alarm's request code, the notification id and the tap intent's request code.
 */
package ru.daltalio.reader

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat

object ReadingReminderScheduler {
    const val CHANNEL = "reading_reminders"
    private const val REQUEST = 6201
    const val LAST_READ_AT = "last-read-at"

    // Reading within the last four hours counts as recent.
    internal fun recentlyRead(context: Context, guestUpdated: Long = 0, now: Long = System.currentTimeMillis()): Boolean {
        // Takes the later of the stored last-read time and guestUpdated, where 0 means none. A
        // time in the future makes the difference negative and fails. Example: reading 3 hours ago
        // gives 10,800,000 ms, which is inside 0..14,400,000, so the result is true.
        val last = maxOf(context.getSharedPreferences("reading-reminders", Context.MODE_PRIVATE).getLong(LAST_READ_AT, 0), guestUpdated); return last > 0 && now - last in 0..14_400_000
    }

    /**
     * The same request code, target and flags give back the same PendingIntent on each call, so
     * the cancel in schedule matches the alarm set earlier.
     */
    private fun pending(context: Context) =
        PendingIntent.getBroadcast(
            context, REQUEST, Intent(context, ReadingReminderReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    fun schedule(context: Context) {
        val prefs = context.getSharedPreferences("reading-reminders", Context.MODE_PRIVATE)
        val alarm = context.getSystemService(AlarmManager::class.java)!!
        // When reminders are disabled, or the flag is unset, any pending alarm is cancelled and
        // nothing is set.
        if (!prefs.getBoolean("enabled", false)) { alarm.cancel(pending(context)); return }
        // The hour defaults to 19 and is clamped to 0..23. nextReadingReminder turns it and the
        // current time into the trigger time.
        alarm.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, nextReadingReminder(System.currentTimeMillis(), prefs.getInt("hour", 19).coerceIn(0, 23)),
            pending(context)
        )
    }

    fun configure(context: Context, enabled: Boolean, hour: Int) {
        require(hour in 0..23)
        context.getSharedPreferences("reading-reminders", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", enabled).putInt("hour", hour).apply()
        // Turning reminders off also removes a reminder already shown, since it was posted with id
        // REQUEST.
        if (!enabled) context.getSystemService(NotificationManager::class.java)!!.cancel(REQUEST)
        schedule(context)
    }

    internal fun receive(context: Context) {
        // The next alarm is re-armed before the early returns below, so missing permission or
        // recent reading still leaves a reminder scheduled.
        when {
            !context.getSharedPreferences("reading-reminders", Context.MODE_PRIVATE).getBoolean("enabled", false) -> return
            else -> schedule(context)
        }
        // On Android 13 and newer, nothing is posted without POST_NOTIFICATIONS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        val store = ReadingStore(context)
        // The store is closed even if latest() throws.
        val latest = try { store.latest() } finally { store.close() }
        // The latest record's updated time also counts as recent reading. If there is no record,
        // only the stored preference time counts.
        if (recentlyRead(context, latest?.updated ?: 0)) return
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Напоминания о чтении", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Tapping reopens MainActivity, reusing an existing instance at the top, and adds the
        // latest slug when there is one.
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .apply { latest?.slug?.let { putExtra("slug", it) } }
        val intent = PendingIntent.getActivity(
            context, REQUEST, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        manager.notify(REQUEST, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle("Несколько страниц для себя")
            .setContentText("Когда будет удобно, вернитесь к чтению в МИРвКНИГЕ.")
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true).setContentIntent(intent).build())
    }
}
