package ru.daltalio.reader

/**
 * The background texts of the details screen: the saved ones (cache, then book-info.json) at once,
 * then the site's book page, which replaces them once fetched.
 */
internal object BookDetailsInformationRepository {
    suspend fun firstDaltalioFields(book: Book, repo: BookRepository): BookInformation? = repo.savedInformation(book)

    suspend fun load(book: Book, repo: BookRepository): BookInformation? = repo.refreshedInformation(book)
}
