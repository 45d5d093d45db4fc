/*
 * Draws author entries and catalog rows for lazy lists built from JSON objects. The class is built
 * once with the shared repository, atlas and selection state, then called for each index to draw
 * an author card. The card shows the portrait and name, the connection text for the region whose
 * id equals selected.value, the works, one read button per book listed under the author's id, and
 * an optional source link with the portrait credit. The top-level extension draws a plain
 * clickable name row. Its click handler is built from the item and the shared selected state.
 */
package ru.daltalio.reader

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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

class AtlasScreenItemContent(
    private val items: List<JSONObject>,
    private val repo: BookRepository,
    private val atlas: JSONObject,
    private val context: Context,
    private val selected: MutableState<String>,
    private val onBook: (JSONObject) -> Unit
) {
    /**
     * Throws on a bad index, and on a missing name, years, regions or works field, since getString
     * and getJSONArray have no defaults.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val obj = items[index]
        Column(Modifier.padding(vertical = 14.dp)) {
            // When the portrait info is null, both the portrait image and the credit line at the
            // bottom are skipped.
            val portrait = repo.portraitInfo(obj)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                portrait?.let { AuthorPortrait(repo, it, obj.getString("name")) }
                Column(Modifier.weight(1f)) {
                    Text(obj.getString("name"), style = MaterialTheme.typography.titleLarge)
                    Text(obj.getString("years"), style = MaterialTheme.typography.bodySmall)
                }
            }
            // The author's entry for the currently selected region must exist
            val region = obj.getJSONArray("regions").objects().first { it.getString("regionId") == selected.value }
            Text(region.getString("connection"), modifier = Modifier.padding(vertical = 10.dp))
            Text(obj.getString("works"))
            (atlas.getJSONObject("booksByAuthor").optJSONArray(obj.getString("id"))?.objects() ?: emptyList()).forEach { book ->
                TextButton({ onBook(book) }) { Text("Читать: ${book.getString("title")}") }
            }
            obj.optString("source").takeIf { it.startsWith("https://") }?.let {
                TextButton({ openSource(context, it) }) { Text("Проверить источники ↗") }
            }
            portrait?.let { PortraitCredit(it) }
            HorizontalDivider(Modifier.padding(top = 14.dp))
        }
    }
}

// Top-level содержимое элемента списка каталога: название и разделитель, нажатие выбирает элемент.
// `selected` остаётся Compose-State, а не колбэком.
@Composable
internal fun LazyItemScope.AtlasScreenItemContent(
    items: List<JSONObject>,
    index: Int,
    selected: MutableState<String>
) {
    val item = items[index]
    // Keying remember on both the selection state and the item keeps one click handler across
    // recompositions until either of them changes.
    val selectItem = remember(selected, item) { AtlasScreenSelectItem(item, selected) }
    // clickable comes before padding, so the padded area also responds to taps.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = selectItem).padding(vertical = 15.dp)) {
        Text(item.getString("name"), style = MaterialTheme.typography.titleMedium)
        HorizontalDivider(modifier = Modifier.padding(top = 15.dp))
    }
}
