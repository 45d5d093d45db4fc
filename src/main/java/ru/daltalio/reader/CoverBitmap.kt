package ru.daltalio.reader

import android.graphics.Bitmap

/**
 * Private to this file; a null from cover is returned unchanged to the caller.
 */
private suspend fun BookRepository.coverBitmap(book: Book): Bitmap? = cover(book)
