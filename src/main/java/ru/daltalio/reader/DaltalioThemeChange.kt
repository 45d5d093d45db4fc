package ru.daltalio.reader

internal class DaltalioThemeChange(
    private val store: ReadingStore,
    private val theme: androidx.compose.runtime.MutableState<String>,
) : Function1<String, kotlin.Unit> {
    /**
     * Forwards the picked value p1 unchanged to setTheme with this holder.
     */
    override fun invoke(p1: String) {
        setTheme(store, theme, p1)
    }
}
