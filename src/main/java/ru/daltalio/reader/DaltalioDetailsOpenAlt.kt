package ru.daltalio.reader

private class DaltalioDetailsOpenAlt(
    private val navigation: AppNavigation,
    private val store: ReadingStore,
    private val selected: androidx.compose.runtime.MutableState<String>,
    private val backupBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val screen: androidx.compose.runtime.MutableState<String>,
    private val position: androidx.compose.runtime.MutableState<ReadingPosition?>,
    private val revision: androidx.compose.runtime.MutableIntState,
    private val previewPosition: androidx.compose.runtime.MutableState<ReadingPosition?>,
) : Function1<String, kotlin.Unit> {
    /**
     * Same argument order as DaltalioDetailsOpen, with the slug last. Keep the two in step with
     * details(), because swapped same-typed holders such as screen and selected still compile.
     */
    override fun invoke(slug: String) {
        details(
            navigation,
            store,
            selected,
            backupBusy,
            screen,
            position,
            revision,
            previewPosition,
            slug,
        )
    }
}
