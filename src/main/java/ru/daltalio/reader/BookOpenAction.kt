/*
 * Callback that hands the book JSON's "slug" string to onBook; getString throws when the slug is
 * missing.
 */
package ru.daltalio.reader

import org.json.JSONObject

internal class BookOpenAction(
    private val onBook: (String) -> Unit,
    private val book: JSONObject,
) : () -> Unit {
    override fun invoke() {
        onBook(book.getString("slug"))
    }
}
