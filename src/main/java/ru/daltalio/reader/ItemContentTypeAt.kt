package ru.daltalio.reader

/** Maps slot index to the item's content type via caller lambda. */
class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  /**
   * Same bounds rule as ItemKeyAt: an out-of-range i throws IndexOutOfBoundsException.
   */
  override fun invoke(i: Int): Any? = contentType(items[i])
}

private class ItemContentTypeAtAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Turns an item-based contentType into an index lookup; unlike keys, null is allowed.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
