package ru.daltalio.reader

internal class DaltalioAppearanceChange(
    private val store: ReadingStore,
    private val appearance: androidx.compose.runtime.MutableState<ReaderAppearance>,
) : Function1<ReaderAppearance, kotlin.Unit> {
    /**
     * Forwards the picked appearance unchanged to setAppearance with this holder.
     */
    override fun invoke(next: ReaderAppearance) {
        setAppearance(store, appearance, next)
    }
}
