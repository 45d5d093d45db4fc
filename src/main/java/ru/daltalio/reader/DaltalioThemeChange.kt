package ru.daltalio.reader

internal class DaltalioThemeChange(
    private val store: ReadingStore,
    private val theme: androidx.compose.runtime.MutableState<String>,
) : Function1<String, kotlin.Unit> {
    /**
     * Forwards the picked theme name unchanged to setTheme with this holder.
     */
    override fun invoke(themeName: String) {
        setTheme(store, theme, themeName)
    }
}
