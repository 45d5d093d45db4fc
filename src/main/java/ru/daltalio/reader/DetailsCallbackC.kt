package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The four holders are fixed at construction, so every id passed to details shares them.
 */
private class DetailsCallbackC(
    private val store: ReadingStore,
    private val selected: MutableState<String?>,
    private val screen: MutableState<String>,
    private val revision: MutableIntState,
) : (String) -> Unit {
    override fun invoke(id: String) = details(store, selected, screen, revision, id)
}
