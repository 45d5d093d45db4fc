package ru.daltalio.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Book card of the library list: cover, mode label, author, title, reading progress
// and a button that opens the book or continues from the saved position.
@Composable
private fun BookCard(
    book: Book,
    repository: BookRepository,
    onOpen: (String) -> Unit,
    savedPosition: ReadingPosition?,
    onContinue: (ReadingPosition) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping the cover always opens the book by slug, even when a saved position exists. Only
        // the button resumes.
        Cover(
            book,
            repository,
            Modifier.width(86.dp).height(130.dp).clickable { onOpen(book.slug) },
        )
        // Weight lets the text column fill whatever width the fixed 86 dp cover leaves.
        Column(Modifier.padding(start = 14.dp).weight(1f)) {
            // A book with no saved position counts as the original. Any saved mode other than
            // "original" gets the choice-of-plot label.
            Text(
                if (savedPosition == null || savedPosition.mode == "original") "ОРИГИНАЛ" else "С ВЫБОРОМ СЮЖЕТА",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(book.author, Modifier.padding(top = 10.dp), style = MaterialTheme.typography.bodySmall)
            Text(book.title, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.titleLarge)
            if (savedPosition != null) {
                Text(
                    bookReadingLabel(savedPosition, repository),
                    Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Treats updated as epoch milliseconds. Month abbreviations always come out in
                // Russian, whatever the device locale.
                Text(
                    SimpleDateFormat("d MMM, HH:mm", Locale.forLanguageTag("ru"))
                        .format(Date(savedPosition.updated)),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // With no saved position this does the same as tapping the cover.
            TextButton(
                onClick = { if (savedPosition != null) onContinue(savedPosition) else onOpen(book.slug) },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text(if (savedPosition != null) "Продолжить чтение" else "Открыть книгу")
            }
        }
    }
}
