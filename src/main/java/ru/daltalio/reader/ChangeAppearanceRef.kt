/*
 * Binds the store, callback and local state to changeAppearance once, so each call supplies only
 * the new appearance.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState

internal class ChangeAppearanceRef(
    private val store: ReadingStore,
    private val onAppearance: (ReaderAppearance) -> Unit,
    private val localAppearance: MutableState<ReaderAppearance>
) : (ReaderAppearance) -> Unit {
    override fun invoke(value: ReaderAppearance) = 
changeAppearance(store, onAppearance, localAppearance, value)}
