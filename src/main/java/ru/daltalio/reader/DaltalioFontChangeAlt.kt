package ru.daltalio.reader

private class DaltalioFontChangeAlt(
    private val store: ReadingStore,
    private val font: androidx.compose.runtime.MutableIntState,
) : Function1<Int, kotlin.Unit> {
    /**
     * Same forwarding to setFont as DaltalioFontChange, for the same holder type.
     */
    override fun invoke(size: Int) {
        setFont(store, font, size)
    }
}
