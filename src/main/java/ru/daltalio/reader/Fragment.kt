/*
 * Immutable record of one indexed fragment with its start, length, hash and label.
 */
package ru.daltalio.reader

data class Fragment(val index: Int, val start: Int, val length: Int, val hash: String, val label: String)
