/*
 * Contract for reading and writing Long values stored under string keys.
 */
package ru.daltalio.reader

interface UpdatePreferences {
    fun read(key: String): Long
    fun write(key: String, value: Long)
}
