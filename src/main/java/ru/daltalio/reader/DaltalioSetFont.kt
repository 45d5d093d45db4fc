/*
 * Adapts setFont to an Int callback that passes the store and the font holder along with each
 * size.
 */
package ru.daltalio.reader

private class DaltalioSetFont(
    private val store: ReadingStore,
    private val font: androidx.compose.runtime.MutableIntState,
) : (Int) -> Unit {
    override fun invoke(size: Int) {
        setFont(store, font, size)
    }
}
