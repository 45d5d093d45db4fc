/*
 * Maps a list index to its article's content type through the given function.
 */
package ru.daltalio.reader

class NewsItemsContentType(
    private val contentType: (NewsArticle) -> Any?,
    private val items: List<NewsArticle>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
