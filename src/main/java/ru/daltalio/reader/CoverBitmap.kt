package ru.daltalio.reader

import android.graphics.Bitmap

/**
 * A null from cover is returned unchanged to the caller.
 */
internal suspend fun BookRepository.coverBitmap(book: Book): Bitmap? = cover(book)
