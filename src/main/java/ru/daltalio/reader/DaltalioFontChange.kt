package ru.daltalio.reader

internal class DaltalioFontChange(
    private val store: ReadingStore,
    private val font: androidx.compose.runtime.MutableIntState,
) : Function1<Int, kotlin.Unit> {
    /**
     * Forwards the picked value p1 unchanged to setFont with this holder.
     */
    override fun invoke(p1: Int) {
        setFont(store, font, p1)
    }
}
