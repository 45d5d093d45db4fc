package ru.daltalio.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BookRow(
    book: Book,
    repo: BookRepository,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed cover size keeps every row's text starting at the same offset.
        Cover(book, repo, Modifier.width(64.dp).height(94.dp))
        // Weight gives the text column all leftover width, which keeps the arrow pinned to the
        // row's end.
        Column(Modifier.weight(1f).padding(start = 18.dp)) {
            Text(book.title, style = MaterialTheme.typography.titleLarge)
            Text(book.author, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyMedium)
            Text(
                CatalogFilters.description(book).form + " · " + book.rating,
                Modifier.padding(top = 7.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            // Called during composition, so available runs each time this row recomposes and
            // should stay cheap.
            if (repo.available(book.slug)) {
                Text(
                    "Доступна офлайн",
                    Modifier.padding(top = 3.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Text("→", Modifier.padding(start = 10.dp), color = MaterialTheme.colorScheme.primary)
    }
}
