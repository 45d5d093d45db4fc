/*
 * Maps a list index to the content type that the supplied function gives that hit.
 */
package ru.daltalio.reader

class ReaderNavigationDialogItemContentTypes(
    private val contentType: (ReaderSearchHit) -> Any?,
    private val items: List<ReaderSearchHit>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
