/*
 * Function object that ignores its argument and always returns null.
 */
package ru.daltalio.reader

object NoItemValue : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
