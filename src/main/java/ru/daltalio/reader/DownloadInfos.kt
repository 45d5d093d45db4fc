/*
 * Maps each book's slug to its download info; duplicate slugs keep the last.
 */
package ru.daltalio.reader

internal suspend fun downloadInfos(repo: BookRepository): Map<String, DownloadInfo> =
    repo
        .allBooks
        .associate { book ->
            book.slug to repo.downloadInfo(book.slug)
        }
