package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Callers supply only the slug and name. The scope and every state holder are fixed at
 * construction and forwarded unchanged.
 */
internal class StartOnlineAction(
    private val scope: CoroutineScope,
    private val openingStory: MutableState<Boolean>,
    private val storyEntry: MutableState<Boolean>,
    private val selected: MutableState<String>,
    private val online: OnlineStoryRepository,
    private val repo: BookRepository,
    private val store: ReadingStore,
    private val position: MutableState<ReadingPosition>,
    private val screen: MutableState<String>,
    private val revision: MutableIntState,
    private val error: MutableState<String>,
) : (String, String) -> Unit {
    override fun invoke(slug: String, name: String) {
        // Slug and name are both strings, so swapping them would still compile; keep slug before
        // name.
        startOnline(
            scope, openingStory, storyEntry, selected, online, repo, store,
            position, screen, revision, error, slug, name,
        )
    }
}
