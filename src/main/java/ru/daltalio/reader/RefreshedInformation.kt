/*
 * Requests refreshed information keyed by the book's slug; null is returned unchanged.
 */
package ru.daltalio.reader

internal suspend fun BookRepository.refreshedInformation(book: Book): BookInformation? = information.refresh(book.slug)
