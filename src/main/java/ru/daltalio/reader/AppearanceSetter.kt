/*
 * Wraps setAppearance into a callback bound to the given store and state.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState

private fun AppearanceSetter(
    store: ReadingStore,
    appearance: MutableState<ReaderAppearance>,
): (ReaderAppearance) -> Unit = { next -> setAppearance(store, appearance, next) }
