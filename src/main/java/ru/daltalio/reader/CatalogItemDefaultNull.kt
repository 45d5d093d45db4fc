package ru.daltalio.reader

/** Default content type for catalog items: none. */
internal object CatalogItemDefaultNull : (Book) -> Any? { override fun invoke(item: Book) = null }
