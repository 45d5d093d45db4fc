package ru.daltalio.reader

internal class DaltalioAppearanceChange(
    private val store: ReadingStore,
    private val appearance: androidx.compose.runtime.MutableState<ReaderAppearance>,
) : Function1<ReaderAppearance, kotlin.Unit> {
    /**
     * Forwards the picked appearance p1 unchanged to setAppearance with this holder.
     */
    override fun invoke(p1: ReaderAppearance) {
        setAppearance(store, appearance, p1)
    }
}
