package ru.daltalio.reader

internal class DaltalioResumeOpen(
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
     * Forwards the chosen position last, after eleven captured values. previewPosition comes
     * before position, and both have one type. A swap compiles but writes the wrong holder. error
     * is the only nullable String holder.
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
