package ru.daltalio.reader

private class ItemContentTypeProviderAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a position to its item's content type; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
