package ru.daltalio.reader

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Turns an item-based contentType into an index lookup; unlike keys, null is allowed.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
