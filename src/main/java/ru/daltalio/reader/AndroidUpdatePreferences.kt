/*
 * Stores Long values in the private app-updates SharedPreferences; unwritten keys read as 0, and
 * apply writes asynchronously.
 */
package ru.daltalio.reader

import android.content.Context

class AndroidUpdatePreferences(context: Context) : UpdatePreferences {
    private val values = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    override fun read(key: String) = values.getLong(key, 0)
    override fun write(key: String, value: Long) { values.edit().putLong(key, value).apply() }
}
