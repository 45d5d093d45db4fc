/*
 * Holds four read-only properties as a value; Kotlin's data class derives equality, hashing and
 * copying from all four.
 */
package ru.daltalio.reader

data class OriginalManifest(val slug: String, val edition: String, val length: Int, val fragments: List<Fragment>)
