/*
 * Key function that returns null for every article, whatever its fields.
 */
package ru.daltalio.reader

object NewsItemsDefaultKey : (NewsArticle) -> Any? {
    override fun invoke(item: NewsArticle): Any? = null
}
