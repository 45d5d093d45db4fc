package ru.daltalio.reader

private class DaltalioThemeChangeAlt(
    private val store: ReadingStore,
    private val theme: androidx.compose.runtime.MutableState<String>,
) : Function1<String, kotlin.Unit> {
    /**
     * Same forwarding to setTheme as DaltalioThemeChange, for the same holder type.
     */
    override fun invoke(themeName: String) {
        setTheme(store, theme, themeName)
    }
}
