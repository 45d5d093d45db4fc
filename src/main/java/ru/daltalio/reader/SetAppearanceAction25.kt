package ru.daltalio.reader

import androidx.compose.runtime.MutableState

/**
 * Fixes the store and appearance holder, leaving only the new appearance as input.
 */
private class SetAppearanceAction25(
    private val store: ReadingStore,
    private val appearance: MutableState<ReaderAppearance>,
) : (ReaderAppearance) -> Unit {
    override fun invoke(p1: ReaderAppearance) = setAppearance(
        store,
        appearance,
        p1,
    )
}
