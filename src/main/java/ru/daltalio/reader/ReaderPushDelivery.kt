/*
 * Builds hashed delivery keys, the set of subscribed topics, and a bounded, time-limited history
 * of accepted deliveries.
 */
package ru.daltalio.reader

import java.security.MessageDigest

/** Stable delivery fingerprint that does not retain backend message identifiers on the device. */
fun readerPushKey(messageId: String?, payload: ReaderPushPayload): String {
    // A non-blank message id, cut to 512 characters, is preferred. Otherwise the content fields
    // joined by newlines give the same key for identical content. The SHA-256 digest becomes 64
    // hex characters.
    val stable = messageId?.takeIf { it.isNotBlank() }?.take(512)
        ?: listOf(payload.category.topic, payload.title, payload.body, payload.slug.orEmpty())
            .joinToString("\n")
    return MessageDigest.getInstance("SHA-256")
        .digest(stable.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}

/**
 * With the master switch off no topic is wanted; otherwise every category topic not listed in
 * disabled.
 */
fun desiredPushTopics(
    master: Boolean,
    disabled: Set<String>,
): Set<String> = if (!master) emptySet() else ReaderPushCategory.entries
    .map { it.topic }
    .filterNot { it in disabled }
    .toSet()

/** Returns the replacement history, or null when this delivery was already accepted. */
fun nextPushHistory(history: Set<String>, key: String, now: Long): Set<String>? {
    // Seven days in milliseconds: 604,800,000.
    val maxAge = 7L * 24 * 60 * 60 * 1000
    // Only the first 128 entries are read. An entry needs the form "time:key" and is kept only if
    // 0 ≤ now − time < maxAge.
    val retained = history.take(128).mapNotNull { entry ->
        val parts = entry.split(':', limit = 2)
        val at = parts.firstOrNull()?.toLongOrNull()
        if (parts.size == 2 && at != null && now >= at && now - at < maxAge) at to parts[1] else null
    }
    if (retained.any { it.second == key }) return null
    // The newest 128 entries are kept, newest first, in an ordered set.
    return (retained + (now to key))
        .sortedByDescending { it.first }
        .take(128)
        .mapTo(linkedSetOf()) { (at, itemKey) -> "$at:$itemKey" }
}
