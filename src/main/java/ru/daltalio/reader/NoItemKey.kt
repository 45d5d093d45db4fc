/*
 * Key function that returns null for any item, ignoring its argument.
 */
package ru.daltalio.reader

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
