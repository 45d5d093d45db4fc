/*
 * Receives RuStore pushes and token changes. A new token triggers ReaderPushRuntime.synchronize
 * with a ReadingStore that is closed afterwards. A data-only message is posted only after it
 * passes several checks in order: it must parse, its category setting must be on, the notification
 * permission must be granted, app and channel notifications must be on, and its delivery key must
 * be claimed for the first time. Each notification opens MainActivity with extras naming the
 * category and, when present, the slug.
 */
package ru.daltalio.reader

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

/** RuStore push messaging service. */
class NewsMessagingService : RuStoreMessagingService() {
    override fun onNewToken(token: String) {
        val store = ReadingStore(this)
        try {
            ReaderPushRuntime.synchronize(this, store)
        } finally {
            store.close()
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Payloads with a visible notification title are left to the system. Data-only payloads
        // are shown here so the user's category choices apply.
        if (!message.notification?.title.isNullOrBlank()) return
        val payload = ReaderPushPayload.parse(message.data) ?: return
        val settingsStore = ReadingStore(this)
        // The store is closed in finally, so it is released even when the settings lookup throws.
        val enabled = try {
            ReaderPushSettings.enabled(settingsStore, payload.category)
        } finally {
            settingsStore.close()
        }
        if (!enabled) return
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions skip this check.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = getSystemService(NotificationManager::class.java)!!
        if (!manager.areNotificationsEnabled()) return
        // Channels are created before the lookup so the category's channel exists. A channel the
        // user switched off reports IMPORTANCE_NONE, and the message is dropped.
        ReaderPushSettings.createChannels(this)
        manager.getNotificationChannel(payload.category.topic)?.let { channel ->
            if (channel.importance == NotificationManager.IMPORTANCE_NONE) return
        }
        val key = readerPushKey(message.messageId, payload)
        // The claim drops repeat deliveries of the same key.
        if (!ReaderPushSettings.claim(this, key)) return
        // A repeated key maps to the same id and would replace its notification. Distinct keys can
        // still share a hash and overwrite each other.
        val notificationId = key.hashCode()
        val openIntent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("notificationKind", payload.category.topic)
            .apply {
                payload.slug?.let { putExtra("slug", it) }
                if (payload.category == ReaderPushCategory.UPDATES) putExtra("openUpdates", true)
            }
        // Using the notification id as the request code keeps each notification's PendingIntent
        // separate, so FLAG_UPDATE_CURRENT does not rewrite another notification's extras.
        val contentIntent = PendingIntent.getActivity(
            this,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, payload.category.topic)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(payload.title)
            .setContentText(payload.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(payload.body))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        manager.notify(notificationId, notification)
    }
}
