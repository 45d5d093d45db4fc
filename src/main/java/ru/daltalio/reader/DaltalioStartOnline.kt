package ru.daltalio.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Also captures a coroutine scope and the openingStory and storyEntry flags. Any work the call
 * launches in that scope is cancelled with the scope.
 */
internal class DaltalioStartOnline(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val openingStory: androidx.compose.runtime.MutableState<Boolean>,
    private val storyEntry: androidx.compose.runtime.MutableState<Boolean>,
    private val selected: androidx.compose.runtime.MutableState<String>,
    private val online: OnlineStoryRepository,
    private val repo: BookRepository,
    private val store: ReadingStore,
    private val previewPosition: androidx.compose.runtime.MutableState<ReadingPosition?>,
    private val position: androidx.compose.runtime.MutableState<ReadingPosition?>,
    private val navigation: AppNavigation,
    private val backupBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val screen: androidx.compose.runtime.MutableState<String>,
    private val revision: androidx.compose.runtime.MutableIntState,
    private val error: androidx.compose.runtime.MutableState<String?>,
) : (String, String) -> Unit {
    /**
     * name and gender are both strings, so passing them swapped would compile. They go last, in that
     * order.
     */
    override fun invoke(name: String, gender: String) {
        daltalioContentStartOnline(scope, openingStory, storyEntry, selected, online, repo, store, previewPosition, position, navigation, backupBusy, screen, revision, error, name, gender)
    }
}

/**
 * Starts a new playthrough of the selected book on the site with the hero's name and form of
 * address (as StoryEntryDialog gives them) and opens the reader at its first block. The loading
 * dialog shows while openingStory is set; a failure lands in error.
 */
internal fun daltalioContentStartOnline(
    scope: kotlinx.coroutines.CoroutineScope,
    openingStory: androidx.compose.runtime.MutableState<Boolean>,
    storyEntry: androidx.compose.runtime.MutableState<Boolean>,
    selected: androidx.compose.runtime.MutableState<String>,
    online: OnlineStoryRepository,
    repo: BookRepository,
    store: ReadingStore,
    previewPosition: androidx.compose.runtime.MutableState<ReadingPosition?>,
    position: androidx.compose.runtime.MutableState<ReadingPosition?>,
    navigation: AppNavigation,
    backupBusy: androidx.compose.runtime.MutableState<Boolean>,
    screen: androidx.compose.runtime.MutableState<String>,
    revision: androidx.compose.runtime.MutableIntState,
    error: androidx.compose.runtime.MutableState<String?>,
    name: String,
    gender: String,
) {
    // A second start while one is loading is ignored.
    if (openingStory.value) return
    storyEntry.value = false
    openingStory.value = true
    // Read before launch, so a later selection does not redirect this start.
    val slug = selected.value
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { startOnlineStory(online, slug, name, gender) } }
            .onSuccess { resume(repo, online, store, previewPosition, position, navigation, selected, backupBusy, screen, revision, error, it.position()) }
            .onFailure { error.value = it.message ?: "Не удалось начать историю" }
        openingStory.value = false
    }
}
