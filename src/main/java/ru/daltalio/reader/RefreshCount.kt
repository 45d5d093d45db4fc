/*
 * Delegates to the repository's catalog refresh and returns its integer result unchanged.
 */
package ru.daltalio.reader

internal suspend fun refreshCount(repo: BookRepository, session: SiteSession): Int =
    repo.refreshCatalog(session)
