package ru.daltalio.reader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** What a news card shows of an article besides its title: an excerpt and its book's cover. */
data class NewsArticleView(val id: String, val excerpt: String, val coverPath: String?)

/** A card's view with the article's stored read and saved state. */
data class NewsSnapshot(val coverPath: String?, val excerpt: String, val read: Boolean, val saved: Boolean) {
    val cover: Bitmap? get() = coverPath?.let(BitmapFactory::decodeFile)
}

/**
 * The excerpt is the body's first 200 characters on one line. The cover is the one BookRepository
 * cached for the article's book (cache/covers/<slug>-<hash>.webp), if any.
 */
fun articleView(context: Context, article: NewsArticle): NewsArticleView {
    val text = article.body.replace(Regex("\\s+"), " ").trim()
    val cover = article.slug?.let { slug ->
        File(context.cacheDir, "covers").listFiles()?.filter { Regex(Regex.escape(slug) + "-[0-9a-f]{20}\\.webp").matches(it.name) }?.maxByOrNull { it.lastModified() }
    }
    return NewsArticleView(article.id, if (text.length > 200) text.take(200).trimEnd() + "…" else text, cover?.path)
}
