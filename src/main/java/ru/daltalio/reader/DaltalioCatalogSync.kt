/*
 * Suspending callback that passes each repository book's slug, in list order, to observeCatalog
 * with the flag true.
 */
package ru.daltalio.reader

import kotlinx.coroutines.CoroutineScope

private class DaltalioCatalogSync(
    private val store: PersonalLibraryStore,
    private val repository: BookRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.observeCatalog(repository.allBooks.map { book -> book.slug }, true)
    }
}
