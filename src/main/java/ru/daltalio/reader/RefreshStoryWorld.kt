/*
 * Refreshes the story world for whatever value the selected state holds at call time.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState

internal suspend fun refreshStoryWorld(
    repo: BookRepository,
    session: SiteSession,
    selected: MutableState<String>,
): StoryWorld = repo.refreshStory(selected.value, session)
