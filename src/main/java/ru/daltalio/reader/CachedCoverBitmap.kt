package ru.daltalio.reader

import android.graphics.Bitmap

/**
 * Private to this file; a null from cachedCover is passed straight back to the caller.
 */
private suspend fun BookRepository.cachedCoverBitmap(book: Book): Bitmap? = cachedCover(book)
