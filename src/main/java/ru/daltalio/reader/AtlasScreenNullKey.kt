/*
 * A key function that returns null for every item, whatever it is given.
 */
package ru.daltalio.reader

object AtlasScreenNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
