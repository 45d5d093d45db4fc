package ru.daltalio.reader

private object DefaultItemKeyAlt : (Any) -> Nothing? {
    /**
     * Returns null for every item, so no explicit key is supplied.
     */
    override fun invoke(item: Any): Nothing? = null
}
