package ru.daltalio.reader

/**
 * Returns null for every item it is given.
 */
private object ProgressItemsNullKeyC : (Any) -> Any? by { null }
