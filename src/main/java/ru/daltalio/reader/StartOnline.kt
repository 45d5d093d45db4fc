/*
 * Starts an online story for the given slug, name and gender.
 */
package ru.daltalio.reader

private suspend fun startOnline(
    online: OnlineStoryRepository,
    slug: String,
    name: String,
    gender: String,
): OnlineBlock {
    return online.start(slug, name, gender)
}
