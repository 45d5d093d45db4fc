/*
 * Holds catalog filter choices; defaults select everything with no query.
 */
package ru.daltalio.reader

data class CatalogFilter(
    val kind: String = "all",
    val section: String = "all",
    val form: String = "",
    val genre: String = "",
    val author: String = "",
    val query: String = ""
)
