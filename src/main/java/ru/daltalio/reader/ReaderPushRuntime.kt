package ru.daltalio.reader

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.pushclient.RuStorePushClient

/** The push client's state on this phone: availability issue, topic subscriptions, delivery history. */
object ReaderPushRuntime {
    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("reader-push", Context.MODE_PRIVATE)

    /** Blank while push works; otherwise the text shown above "Проверить снова". */
    fun issue(context: Context): String = preferences(context).getString("issue", "").orEmpty()

    fun unavailable(context: Context, code: String? = null) {
        val text = "Уведомления сейчас недоступны на этом телефоне." + code?.let { " Код: $it" }.orEmpty()
        preferences(context).edit().putString("issue", text).apply()
    }

    /** Checks availability, clears the issue when push works and brings the topics in line. */
    fun initialize(application: Application) {
        if (!BuildConfig.PUSH_CONFIGURED) return unavailable(application, "not_configured")
        runCatching {
            RuStorePushClient.checkPushAvailability().addOnSuccessListener { result ->
                if (result is FeatureAvailabilityResult.Unavailable) {
                    unavailable(application, pushFailureCode(result.cause))
                    return@addOnSuccessListener
                }
                preferences(application).edit().remove("issue").apply()
                val store = ReadingStore(application)
                try { synchronize(application, store) } finally { store.close() }
            }.addOnFailureListener { unavailable(application, pushFailureCode(it)) }
        }.onFailure { unavailable(application, pushFailureCode(it)) }
    }

    /** Subscribes the topics the settings want and unsubscribes the rest. */
    fun synchronize(context: Context, store: ReadingStore) {
        val topics = ReaderPushCategory.entries.map { it.topic }
        val wanted = desiredPushTopics(
            store.setting("push", "off") == "on",
            topics.filter { store.setting("push:$it", "on") != "on" }.toSet(),
        )
        topics.forEach { topic ->
            val task = if (topic in wanted) RuStorePushClient.subscribeToTopic(topic) else RuStorePushClient.unsubscribeFromTopic(topic)
            task.addOnFailureListener { unavailable(context, pushFailureCode(it)) }
        }
    }
}

object ReaderPushSettings {
    fun enabled(store: ReadingStore, category: ReaderPushCategory): Boolean =
        store.setting("push", "off") == "on" && store.setting("push:${category.topic}", "on") == "on"

    /** One channel per topic, named by its label; existing channels keep the user's choices. */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        ReaderPushCategory.entries.forEach {
            manager.createNotificationChannel(NotificationChannel(it.topic, it.label, NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    /** True the first time a delivery key is seen (within the history's seven days). */
    @Synchronized
    fun claim(context: Context, key: String): Boolean {
        val preferences = ReaderPushRuntime.preferences(context)
        val history = nextPushHistory(preferences.getStringSet("history", emptySet())!!, key, System.currentTimeMillis())
            ?: return false
        return preferences.edit().putStringSet("history", history).commit()
    }
}

/** A data-only message: category (topic), title, body and an optional book slug. */
data class ReaderPushPayload(val category: ReaderPushCategory, val title: String, val body: String, val slug: String?) {
    companion object {
        fun parse(data: Map<String, String>): ReaderPushPayload? {
            val category = ReaderPushCategory.from(data["category"].orEmpty()) ?: return null
            val title = data["title"]?.trim().orEmpty()
            val body = data["body"]?.trim().orEmpty()
            if (title.isEmpty() || body.isEmpty()) return null
            return ReaderPushPayload(category, title, body, data["slug"]?.trim()?.takeIf { it.isNotEmpty() })
        }
    }
}

fun pushFailureCode(error: Throwable): String = error.javaClass.simpleName.ifBlank { "unknown" }
