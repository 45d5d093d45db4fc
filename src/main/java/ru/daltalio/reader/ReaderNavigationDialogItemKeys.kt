/*
 * Maps a list index to the key that the supplied function gives that hit.
 */
package ru.daltalio.reader

class ReaderNavigationDialogItemKeys(
    private val key: (ReaderSearchHit) -> Any,
    private val items: List<ReaderSearchHit>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
