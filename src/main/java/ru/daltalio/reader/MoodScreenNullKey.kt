/*
 * Key function that ignores its argument and gives null for each item.
 */
package ru.daltalio.reader

private object MoodScreenNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
