/*
 * Reads saved information keyed by the book's slug; null is returned unchanged.
 */
package ru.daltalio.reader

internal suspend fun BookRepository.savedInformation(book: Book): BookInformation? = information.saved(book.slug)
