/*
 * Suspends while the repository's portrait call loads a bitmap, which may be null.
 */
package ru.daltalio.reader

import android.graphics.Bitmap
import org.json.JSONObject

suspend fun BookRepository.loadAuthorPortrait(portrait: JSONObject): Bitmap? = this.portrait(portrait)
