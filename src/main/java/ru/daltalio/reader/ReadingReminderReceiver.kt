/*
 * Reschedules reading reminders after boot or a clock or timezone change and hands every other
 * broadcast to the scheduler's receive; runCatching discards any exception.
 */
package ru.daltalio.reader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReadingReminderReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    runCatching {
      if (intent.action in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
        ReadingReminderScheduler.schedule(context)
      } else {
        ReadingReminderScheduler.receive(context)
      }
    }
  }
}
