package ru.daltalio.reader

private class DaltalioBack3(
    private val navigation: AppNavigation,
    private val store: ReadingStore,
    private val backupBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val screen: androidx.compose.runtime.MutableState<String>,
    private val selected: androidx.compose.runtime.MutableState<String>,
    private val revision: androidx.compose.runtime.MutableIntState,
    private val position: androidx.compose.runtime.MutableState<ReadingPosition?>,
    private val previewPosition: androidx.compose.runtime.MutableState<ReadingPosition?>,
) : () -> Unit {
    /**
     * Nothing is read from the holders here. All reads and writes happen inside
     * daltalioContentBack when it runs.
     */
    override fun invoke() {
        back(navigation, store, backupBusy, screen, selected, revision, position, previewPosition)
    }
}
