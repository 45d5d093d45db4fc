/*
 * Maps a list index to its article's key through the given function.
 */
package ru.daltalio.reader

class NewsItemsKey(
    private val key: (NewsArticle) -> Any,
    private val items: List<NewsArticle>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
