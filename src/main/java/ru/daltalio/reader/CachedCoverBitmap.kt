package ru.daltalio.reader

import android.graphics.Bitmap

/**
 * A null from cachedCover is passed straight back to the caller.
 */
internal suspend fun BookRepository.cachedCoverBitmap(book: Book): Bitmap? = cachedCover(book)
