/*
 * Draws one author entry of a lazy list by list index. It shows the author's portrait, name and
 * years, then the author's link to the region held in the shared selected state. After that come
 * the works, one button per book and an optional source link. The selected state is only read
 * here, and book taps are passed to onBook.
 */
package ru.daltalio.reader

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Every author object must have name, years, works, id and regions, because getString and
 * getJSONArray throw when a key is missing.
 */
private class AtlasItemContent(
    private val items: List<JSONObject>,
    private val repository: BookRepository,
    private val atlas: JSONObject,
    private val context: Context,
    private val selected: MutableState<String?>,
    private val onBook: (JSONObject) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val author = items[index]

        Column(Modifier.padding(vertical = 14.dp)) {
            // A null portrait result means no portrait in the header row and no credit at the
            // bottom.
            val portrait = repository.portraitInfo(author)
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                portrait?.let { AuthorPortrait(repository, it, author.getString("name")) }
                Column(Modifier.weight(1f)) {
                    Text(author.getString("name"), style = MaterialTheme.typography.titleLarge)
                    Text(
                        author.getString("years"),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The author's connection to the currently selected region; the author is expected to have one
            val connection = author.getJSONArray("regions").objects()
                .first { it.getString("regionId") == selected.value }
                .getString("connection")
            Text(
                connection,
                modifier = Modifier.padding(vertical = 10.dp)
            )
            Text(author.getString("works"))
            // An author id with no entry in booksByAuthor gives an empty list and no book buttons,
            // not an error.
            val books = atlas.getJSONObject("booksByAuthor").optJSONArray(author.getString("id"))?.objects() ?: emptyList()
            // Each click lambda is remembered under onBook and book, so a recomposition reuses it
            // unless either one changes.
            books.forEach { book ->
                TextButton(remember(onBook, book) { { onBook(book) } }) { BookButtonText(book) }
            }
            val source = author.optString("source")
            // A missing source, or one with any other scheme, shows no link button.
            if (source.startsWith("https://")) {
                TextButton(remember(context, source) { { openSource(context, source) } }) {
                    openSourceLabel()
                }
            }
            portrait?.let { PortraitCredit(it) }
            HorizontalDivider(Modifier.padding(top = 14.dp))
        }
    }
}
