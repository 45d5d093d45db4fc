package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Callers supply only the name and the form of address. The scope and every state holder are
 * fixed at construction and forwarded unchanged.
 */
internal class StartOnlineAction(
    private val scope: CoroutineScope,
    private val openingStory: MutableState<Boolean>,
    private val storyEntry: MutableState<Boolean>,
    private val selected: MutableState<String>,
    private val online: OnlineStoryRepository,
    private val repo: BookRepository,
    private val store: ReadingStore,
    private val previewPosition: MutableState<ReadingPosition?>,
    private val position: MutableState<ReadingPosition?>,
    private val navigation: AppNavigation,
    private val backupBusy: MutableState<Boolean>,
    private val screen: MutableState<String>,
    private val revision: MutableIntState,
    private val error: MutableState<String?>,
) : (String, String) -> Unit {
    override fun invoke(name: String, gender: String) {
        // Name and gender are both strings, so swapping them would still compile; keep name before
        // gender, as StoryEntryDialog passes them. The slug is the selected book's.
        daltalioContentStartOnline(
            scope, openingStory, storyEntry, selected, online, repo, store, previewPosition,
            position, navigation, backupBusy, screen, revision, error, name, gender,
        )
    }
}
