/*
 * Wraps daltalioContentPreview as a callback that takes a ReadingPosition. The object keeps the
 * store, the navigation and the state holders, including the error holder, and forwards them with
 * the chosen target on every call.
 */
package ru.daltalio.reader

internal class DaltalioPreview(
    private val store: ReadingStore,
    private val position: androidx.compose.runtime.MutableState<ReadingPosition?>,
    private val previewPosition: androidx.compose.runtime.MutableState<ReadingPosition?>,
    private val navigation: AppNavigation,
    private val selected: androidx.compose.runtime.MutableState<String>,
    private val backupBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val screen: androidx.compose.runtime.MutableState<String>,
    private val revision: androidx.compose.runtime.MutableIntState,
    private val error: androidx.compose.runtime.MutableState<String?>,
) : (ReadingPosition) -> Unit {
    override fun invoke(target: ReadingPosition) {
        // The target comes after all the captured holders, which matches the callee's parameter
        // order.
        daltalioContentPreview(store, position, previewPosition, navigation, selected, backupBusy, screen, revision, error, target)
    }
}
