/*
 * Pairs a book's history text with its why-read text.
 */
package ru.daltalio.reader

data class BookInformation(val history: String, val whyRead: String)
