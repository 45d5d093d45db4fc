package ru.daltalio.reader

/**
 * Also captures a coroutine scope and the openingStory and storyEntry flags. Any work the call
 * launches in that scope is cancelled with the scope.
 */
private class DaltalioStartOnline23(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val openingStory: androidx.compose.runtime.MutableState<Boolean>,
    private val storyEntry: androidx.compose.runtime.MutableState<Boolean>,
    private val selected: androidx.compose.runtime.MutableState<String>,
    private val online: OnlineStoryRepository,
    private val repo: BookRepository,
    private val store: ReadingStore,
    private val previewPosition: androidx.compose.runtime.MutableState<ReadingPosition>,
    private val position: androidx.compose.runtime.MutableState<ReadingPosition>,
    private val navigation: AppNavigation,
    private val backupBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val screen: androidx.compose.runtime.MutableState<String>,
    private val revision: androidx.compose.runtime.MutableIntState,
    private val error: androidx.compose.runtime.MutableState<String>,
) : (String, String) -> Unit {
    /**
     * id and prompt are both strings, so passing them swapped would compile. They go last, in that
     * order.
     */
    override fun invoke(id: String, prompt: String) {
        daltalioContentStartOnline(scope, openingStory, storyEntry, selected, online, repo, store, previewPosition, position, navigation, backupBusy, screen, revision, error, id, prompt)
    }
}
