/*
 * Wraps back navigation as a no-argument callback. It keeps the navigation, the store and the
 * Compose state holders, and each invoke hands all of them to back.
 */
package ru.daltalio.reader

private class DaltalioBack7(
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
        // Only the holder objects are captured, so back sees whatever state they hold at call
        // time.
        back(navigation, store, backupBusy, screen, selected, revision, position, previewPosition)
    }
}
