/*
 * Refreshes the catalog, then passes every loaded book's slug to the personal store.
 */
package ru.daltalio.reader

internal suspend fun syncCatalog(
    repo: BookRepository,
    session: SiteSession,
    store: PersonalLibraryStore,
) {
    repo.refreshCatalog(session)
    store.observeCatalog(repo.allBooks.map(Book::slug))
}
