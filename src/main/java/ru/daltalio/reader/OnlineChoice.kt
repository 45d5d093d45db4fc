/*
 * Plain value of id, label and hint, equal when all three match.
 */
package ru.daltalio.reader

data class OnlineChoice(val id: String, val label: String, val hint: String)
