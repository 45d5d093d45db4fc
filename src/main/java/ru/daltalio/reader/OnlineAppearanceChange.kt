/*
 * Adapts changeAppearance into a plain appearance callback: the store, callback and local state
 * are bound once, and callers pass only each new appearance.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState

internal class OnlineAppearanceChange(
    private val store: ReadingStore,
    private val onAppearance: (ReaderAppearance) -> Unit,
    private val local: MutableState<ReaderAppearance>,
) : (ReaderAppearance) -> Unit {
    override fun invoke(next: ReaderAppearance) {
        changeAppearance(
            store,
            onAppearance,
            local,
            next,
        )
    }
}
