/*
 * Binds setTheme to one store and theme state, exposing it as a (String) -> Unit handler.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState

private class SetThemeCallback(
    private val store: ReadingStore,
    private val theme: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) = setTheme(store, theme, value)
}
