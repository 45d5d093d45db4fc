package ru.daltalio.reader

/**
 * Returns null for every item it is given.
 */
private object ProgressItemsNullKeyB : (Any) -> Any? by { null }
