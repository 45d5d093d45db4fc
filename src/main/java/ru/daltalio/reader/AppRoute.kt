/*
 * Value type of screen and slug; mode and run default empty.
 */
package ru.daltalio.reader

data class AppRoute(val screen: String, val slug: String, val mode: String = "", val run: String = "")
