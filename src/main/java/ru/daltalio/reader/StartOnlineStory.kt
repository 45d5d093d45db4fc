/*
 * Forwards the slug, name and gender to the online repository's start call.
 */
package ru.daltalio.reader

internal suspend fun startOnlineStory(
    online: OnlineStoryRepository,
    slug: String,
    name: String,
    gender: String,
): OnlineBlock = online.start(slug, name, gender)
