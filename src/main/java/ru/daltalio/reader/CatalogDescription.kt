/*
 * Plain value holding kind and form strings; genre is optional, defaulting to null.
 */
package ru.daltalio.reader

data class CatalogDescription(
    val kind: String,
    val form: String,
    val genre: String? = null,
)
