/*
 * Immutable news article; every field is a non-null string except the optional slug.
 */
package ru.daltalio.reader

data class NewsArticle(val id: String, val title: String, val body: String, val category: String, val publishedAt: String, val slug: String?)
