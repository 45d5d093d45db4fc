/*
 * Wraps back navigation as a callback that takes no arguments. The object keeps the navigation,
 * the store and the state holders, and forwards them all to back whenever it is invoked.
 */
package ru.daltalio.reader

private class DaltalioBack39(
    private val navigation: AppNavigation,
    private val store: ReadingStore,
    private val backupBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val screen: androidx.compose.runtime.MutableState<String>,
    private val selected: androidx.compose.runtime.MutableState<String>,
    private val revision: androidx.compose.runtime.MutableIntState,
    private val position: androidx.compose.runtime.MutableState<ReadingPosition?>,
    private val previewPosition: androidx.compose.runtime.MutableState<ReadingPosition?>,
) : () -> Unit {
    override fun invoke() {
        // The holders are passed by reference, so back reads and writes the current state.
        back(navigation, store, backupBusy, screen, selected, revision, position, previewPosition)
    }
}
