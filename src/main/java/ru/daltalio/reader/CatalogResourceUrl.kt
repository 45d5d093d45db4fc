/*
 * Checks a cover-image reference, relative or absolute, and returns its https URL only if it
 * points into an allowed image folder on the catalog host; otherwise it returns null.
 */
package ru.daltalio.reader

import java.net.URI

internal object CatalogResourceUrl {
    private val imageRoots = listOf("/images/", "/uploads/", "/media/")

    /**
     * runCatching turns every failed require or URI parse error into null.
     */
    fun cover(value: String): String? = runCatching {
        require(value.length in 1..4096)
        require('\\' !in value)
        val uri = URI(value)
        val resolved =
            if (uri.isAbsolute) {
                uri
            } else {
                // A leading "//" would resolve as a reference to another host.
                require(value.startsWith('/') && !value.startsWith("//"))
                URI("https://catalog.example").resolve(uri)
            }
        require(
            resolved.scheme == "https" &&
            resolved.host.equals("catalog.example", true) &&
            resolved.port in listOf(-1, 443) &&
            resolved.userInfo == null &&
            resolved.fragment == null
        )
        val path = resolved.path ?: error("Missing image path")
        require(imageRoots.any(path::startsWith))
        require(path.split('/').none { it == "." || it == ".." })
        // Reject percent-encoded dots, slashes, backslashes, NUL and double encoding
        require(!Regex("%(?:2e|2f|5c|00|25)", RegexOption.IGNORE_CASE).containsMatchIn(resolved.rawPath))
        // Rejects control characters in the decoded path.
        require(path.all { it.code >= 0x20 })
        resolved.toASCIIString()
    }.getOrNull()
}
