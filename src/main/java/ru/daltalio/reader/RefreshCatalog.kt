package ru.daltalio.reader

private suspend fun refreshCatalog(
    repo: BookRepository,
    session: SiteSession,
    store: PersonalLibraryStore,
) {
    // Refresh first so the slug list passed below comes from the new catalog.
    repo.refreshCatalog(session)
    store.observeCatalog(repo.getAllBooks().map(Book::slug))
}
