package ru.daltalio.reader

// Default content type for lazy list items: none.
object NullItemFunction : (Book) -> Any? {
    /**
     * Returns the same null for every book, so all items share one content type.
     */
    override fun invoke(item: Book): Any? = null
}
