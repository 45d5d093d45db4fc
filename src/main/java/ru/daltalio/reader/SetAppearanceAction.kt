/*
 * Adapts setAppearance into a callback that takes the next ReaderAppearance.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState

private class SetAppearanceAction(
    private val store: ReadingStore,
    private val appearance: MutableState<ReaderAppearance>,
) : (ReaderAppearance) -> Unit {
    /**
     * The store and the appearance holder stay fixed, and only next changes per call.
     */
    override fun invoke(next: ReaderAppearance) = setAppearance(
        store,
        appearance,
        next,
    )
}
