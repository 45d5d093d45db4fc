/*
 * Refreshes the story for the selected slug through the repository, using the session.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState

private suspend fun loadStory(
    repo: BookRepository,
    session: SiteSession,
    selected: MutableState<String>,
): StoryWorld? {
    return repo.refreshStory(selected.value, session)
}
