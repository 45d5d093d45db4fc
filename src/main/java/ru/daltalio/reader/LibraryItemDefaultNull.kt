/*
 * Content-type function that returns null for every book it gets.
 */
package ru.daltalio.reader

internal object LibraryItemDefaultNull : (Book) -> Any? { override fun invoke(item: Book) = null }
