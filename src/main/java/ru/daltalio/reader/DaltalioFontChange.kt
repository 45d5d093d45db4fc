package ru.daltalio.reader

internal class DaltalioFontChange(
    private val store: ReadingStore,
    private val font: androidx.compose.runtime.MutableIntState,
) : Function1<Int, kotlin.Unit> {
    /**
     * Forwards the picked size unchanged to setFont with this holder.
     */
    override fun invoke(size: Int) {
        setFont(store, font, size)
    }
}
