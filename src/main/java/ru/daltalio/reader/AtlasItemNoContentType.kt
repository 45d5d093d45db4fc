/*
 * Content-type function that ignores its item and always returns null.
 */
package ru.daltalio.reader

private object AtlasItemNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
