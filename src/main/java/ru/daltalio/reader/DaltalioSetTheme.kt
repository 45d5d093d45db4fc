/*
 * Adapts setTheme to a String callback that passes the store and the theme holder along with each
 * value.
 */
package ru.daltalio.reader

private class DaltalioSetTheme(
    private val store: ReadingStore,
    private val theme: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setTheme(store, theme, value)
    }
}
