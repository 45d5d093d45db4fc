package ru.daltalio.reader

import java.net.URI

/**
 * The links of the bundled atlas pages. The WebView serves https://appassets.androidplatform.net/atlas/…
 * from assets atlas-web/…; on the same origin /book/<slug> opens a book and /home goes home.
 */
object AtlasContent {
    private const val Host = "appassets.androidplatform.net"

    /**
     * The file under assets atlas-web/ that an atlas URL names ("…/atlas/" is its index.html), or
     * null for any other URL and for a path with empty, "." or ".." steps.
     */
    fun assetPath(url: String): String? {
        val path = appPath(url)?.takeIf { it.startsWith("/atlas/") }?.removePrefix("/atlas/") ?: return null
        val relative = if (path.isEmpty() || path.endsWith("/")) path + "index.html" else path
        return relative.takeIf { '\\' !in it && it.split('/').none { step -> step.isEmpty() || step == "." || step == ".." } }
    }

    /** A stored or visited location is kept only when it is an atlas page. */
    fun savedLocation(url: String): String? =
        url.takeIf { it.length <= 2048 && assetPath(it)?.endsWith(".html") == true }

    fun bookSlug(url: String): String? =
        appPath(url)?.let { Regex("/book/([a-z0-9][a-z0-9_-]{0,160})").matchEntire(it) }?.groupValues?.get(1)

    fun isHome(url: String): Boolean = appPath(url) == "/home"

    /** An https link to another site, opened in a Custom Tab. */
    fun externalLink(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.host != Host && uri.rawUserInfo == null
    }.getOrDefault(false)

    /** The decoded path of an https URL of the app's asset origin, or null. */
    private fun appPath(url: String): String? = runCatching {
        URI(url).takeIf { it.scheme == "https" && it.host == Host && it.port == -1 && it.rawUserInfo == null }?.path
    }.getOrNull()
}
