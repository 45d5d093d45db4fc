/*
 * Bundles navigation, the reading store and seven Compose state holders into a no-argument
 * callback that hands them all to back.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class BackAction(
    private val navigation: AppNavigation,
    private val store: ReadingStore,
    private val backupBusy: MutableState<Boolean>,
    private val screen: MutableState<String>,
    private val selected: MutableState<String>,
    private val revision: MutableIntState,
    private val position: MutableState<ReadingPosition?>,
    private val previewPosition: MutableState<ReadingPosition?>,
) : () -> Unit {
    /**
     * Each call passes the same references in constructor order, so back works on the caller's
     * live state holders rather than copies.
     */
    override fun invoke() = back(
        navigation,
        store,
        backupBusy,
        screen,
        selected,
        revision,
        position,
        previewPosition,
    )
}
