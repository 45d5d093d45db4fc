package ru.daltalio.reader

private class DaltalioResumeOpenAlt(
    private val repo: BookRepository,
    private val online: OnlineStoryRepository,
    private val store: ReadingStore,
    private val previewPosition: androidx.compose.runtime.MutableState<ReadingPosition?>,
    private val position: androidx.compose.runtime.MutableState<ReadingPosition?>,
    private val navigation: AppNavigation,
    private val selected: androidx.compose.runtime.MutableState<String>,
    private val backupBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val screen: androidx.compose.runtime.MutableState<String>,
    private val revision: androidx.compose.runtime.MutableIntState,
    private val error: androidx.compose.runtime.MutableState<String?>,
) : Function1<ReadingPosition, kotlin.Unit> {
    /**
     * Forwards to resume() in exactly the same order as DaltalioResumeOpen. Any change to
     * resume()'s parameters has to be made in both classes. Check the order of same-typed holders
     * by hand.
     */
    override fun invoke(target: ReadingPosition) {
        resume(
            repo,
            online,
            store,
            previewPosition,
            position,
            navigation,
            selected,
            backupBusy,
            screen,
            revision,
            error,
            target,
        )
    }
}
