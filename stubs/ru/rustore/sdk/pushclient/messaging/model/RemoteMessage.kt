// Stand-in for the RuStore push message (the SDK is not served here).
package ru.rustore.sdk.pushclient.messaging.model

class Notification(val title: String?, val body: String?)

class RemoteMessage(
    val messageId: String?,
    val data: Map<String, String>,
    val notification: Notification? = null,
)
