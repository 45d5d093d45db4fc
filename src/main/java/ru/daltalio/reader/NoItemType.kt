package ru.daltalio.reader

// Content type given to every list item when no content type is set.
internal object NoItemType : (Any?) -> Void? {
    /**
     * Returns null for every item, so all items share one type.
     */
    override fun invoke(value: Any?): Void? = null
}
