/*
 * Adapts details into a one-argument callback: navigation, the store and seven state holders are
 * fixed when the object is built, and each invoke appends the given slug.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class DetailsAction(
    private val navigation: AppNavigation,
    private val store: ReadingStore,
    private val selected: MutableState<String>,
    private val backupBusy: MutableState<Boolean>,
    private val screen: MutableState<String>,
    private val position: MutableState<ReadingPosition?>,
    private val revision: MutableIntState,
    private val previewPosition: MutableState<ReadingPosition?>,
) : (String) -> Unit {
    /**
     * The slug is the only argument that changes from call to call, and it always goes last.
     */
    override fun invoke(slug: String) = details(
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
