/*
 * Turns the details function into a callback that takes only a string: navigation, store and the
 * state holders are captured once, and each invocation supplies just the id.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The holders are fixed at construction, so every id passed to details shares them.
 */
private class DetailsCallback(
    private val navigation: AppNavigation,
    private val store: ReadingStore,
    private val selected: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val screen: MutableState<String>,
    private val position: MutableState<ReadingPosition?>,
    private val revision: MutableIntState,
    private val pendingPosition: MutableState<ReadingPosition?>,
) : (String) -> Unit {
    /**
     * busy and pendingPosition take the same argument slots that DetailsAction fills with
     * backupBusy and previewPosition, and the id must stay last.
     */
    override fun invoke(id: String) = details(navigation, store, selected, busy, screen, position, revision, pendingPosition, id)
}
