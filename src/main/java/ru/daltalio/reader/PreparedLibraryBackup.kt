/*
 * Holds a raw backup payload with its summary text and a legacy flag.
 */
package ru.daltalio.reader

internal data class PreparedLibraryBackup(val raw: String, val summary: String, val legacy: Boolean)
