/*
 * Turns opening details into a callback that takes an id. The object keeps the navigation, the
 * store and the state holders, and each call passes them to details together with that id.
 */
package ru.daltalio.reader

private class DaltalioDetails(
    private val navigation: AppNavigation,
    private val store: ReadingStore,
    private val selected: androidx.compose.runtime.MutableState<String>,
    private val backupBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val screen: androidx.compose.runtime.MutableState<String>,
    private val position: androidx.compose.runtime.MutableState<ReadingPosition?>,
    private val revision: androidx.compose.runtime.MutableIntState,
    private val previewPosition: androidx.compose.runtime.MutableState<ReadingPosition?>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // The id goes last, and the order of the holders here differs from the constructor's
        // order.
        details(navigation, store, selected, backupBusy, screen, position, revision, previewPosition, id)
    }
}
