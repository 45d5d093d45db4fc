/*
 * Adapts setFont into an (Int) -> Unit callback, binding the store and font state once.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState

internal class SetFontAction(
    private val store: ReadingStore,
    private val font: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(size: Int) {
        setFont(store, font, size)
    }
}
