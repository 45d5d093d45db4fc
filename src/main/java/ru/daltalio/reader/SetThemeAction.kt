/*
 * Adapts setTheme into a (String) -> Unit callback taking the theme name, with store and state
 * bound once.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState

internal class SetThemeAction(
    private val store: ReadingStore,
    private val theme: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(themeName: String) {
        setTheme(store, theme, themeName)
    }
}
