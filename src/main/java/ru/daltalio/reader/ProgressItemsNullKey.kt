/*
 * Function that ignores its argument and always returns null.
 */
package ru.daltalio.reader

private object ProgressItemsNullKey : (Any) -> Any? by { null }
