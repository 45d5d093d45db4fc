/*
 * Renders one news-list row per index as a composable lambda, reading the article from items and a
 * per-article read flag from store. Clicking the row puts the article into the shared selected
 * state and then writes the read flag under the same key that the label checks.
 */
package ru.daltalio.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter

class NewsItemContent(
    private val items: List<NewsArticle>,
    private val store: ReadingStore,
    private val selected: MutableState<NewsArticle?>,
    private val formatter: DateTimeFormatter,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, otherwise this lookup throws.
        val article = items[index]
        Column(
            Modifier
                .fillMaxWidth()
                .clickable {
                    selected.value = article
                    // Stores "yes" under news-read:<id>, the key the label reads, so later lookups
                    // no longer return "no" and the marker is dropped.
                    store.setting("news-read:${article.id}", "yes", true)
                }
                .padding(vertical = 20.dp),
        ) {
            // The label is the formatted article label, followed by the marker only while the
            // lookup returns "no"; for an article with id 7, the key checked is news-read:7.
            Text(
                "${newsLabel(formatter, article)}${if (store.setting("news-read:${article.id}", "no") == "no") " · Новое" else ""}",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                article.title,
                Modifier.padding(vertical = 10.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            // The body preview is capped at three lines and ends in an ellipsis when longer.
            Text(article.body, maxLines = 3, overflow = TextOverflow.Ellipsis)
            Text(
                "Читать →",
                Modifier.padding(top = 12.dp),
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // A divider follows every row, the last one included.
        HorizontalDivider()
    }
}
