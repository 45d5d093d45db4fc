/*
 * Zero-argument action that hands the book's slug to onDownload.
 */
package ru.daltalio.reader

internal class DownloadBookAction(
    private val onDownload: (String) -> Unit,
    private val book: Book,
) : () -> Unit {
    override fun invoke() {
        onDownload(book.slug)
    }
}
