package ru.daltalio.reader

/**
 * Returns null for every item it is given.
 */
private object ProgressItemsNullKeyA : (Any) -> Any? by { null }
