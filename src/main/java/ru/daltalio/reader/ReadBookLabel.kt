/*
 * Row label that shows "Читать:" ("Read:"), then the book's title and an arrow.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
private fun RowScope.ReadBookLabel(book: JSONObject) {
    // getString throws JSONException when the book has no title.
    Text("Читать: ${book.getString("title")} →")
}
