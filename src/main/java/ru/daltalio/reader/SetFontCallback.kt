/*
 * Adapts setFont to an (Int) -> Unit handler bound to one store and font state.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState

private class SetFontCallback(
    private val store: ReadingStore,
    private val font: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(size: Int) = setFont(store, font, size)
}
