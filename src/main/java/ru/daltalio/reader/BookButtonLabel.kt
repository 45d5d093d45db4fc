package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

/** TextButton label showing the book title with an arrow. */
internal class BookButtonLabel(private val book: JSONObject) {
  @Composable
  fun RowScope.Content() {
    // getString throws JSONException when the book has no title key.
    Text("Читать: ${book.getString("title")} →")
  }
}
