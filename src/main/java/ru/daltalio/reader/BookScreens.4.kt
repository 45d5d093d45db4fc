package ru.daltalio.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random

// Header item of the library list: intro texts, the action buttons and a daily
// selection of original books.
@Composable
private fun LazyItemScope.LibraryItem(
    book: Book,
    position: ReadingPosition?,
    repository: BookRepository,
    highlighted: Boolean,
    onBookClick: (Book) -> Unit,
    onContinue: (Book) -> Unit,
    onMoodDiscovery: () -> Unit,
    onAllBooks: () -> Unit,
    onMyLibrary: () -> Unit,
    onDownloads: () -> Unit,
) {
    Column(modifier = Modifier.padding(horizontal = 24.dp)) {
        // The intro and the "choose a book" button appear only before any reading has started.
        // After that, the heading below switches to "return to reading".
        if (position == null) {
            Text(
                "Литература нового поколения!",
                style = MaterialTheme.typography.headlineLarge,
            )
            Text(
                "Услышьте подлинный голос автора — или войдите в историю, где ваш выбор меняет судьбы героев.",
                modifier = Modifier.padding(top = 12.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
            Button(
                onClick = onAllBooks,
                modifier = Modifier.padding(top = 18.dp, bottom = 24.dp).heightIn(min = 50.dp),
            ) { Text("Выбрать книгу") }
        }
        Text(
            if (position != null) "Вернуться к чтению"
            else "Знакомство с классикой",
            modifier = Modifier.padding(bottom = 12.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (highlighted) Color(0xFF302E28).copy(alpha = 0.82f)
            else MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        ) {
            LibraryItemContent(book, repository, onBookClick, position, onContinue)
        }
        if (position != null) {
            Text(
                "Есть книги, к которым возвращаются. Есть истории, которые открывают заново.",
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // IntrinsicSize.Min together with fillMaxHeight on both buttons makes them equally tall
        // when one label wraps onto two lines.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp).height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HomeActionButton(
                "Моя библиотека",
                onMyLibrary,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            HomeActionButton(
                "Загрузки",
                onDownloads,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }
        MoodDiscoveryButton(onMoodDiscovery, modifier = Modifier.fillMaxWidth().padding(top = 10.dp))
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 30.dp, bottom = 18.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "На страницах классики",
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
                fontFamily = FontFamily.Serif,
            )
            // Unweighted children are measured before the weighted title, so the minimum width
            // keeps this button from being squeezed by a long heading.
            HomeActionButton(
                "Все книги",
                onAllBooks,
                modifier = Modifier.widthIn(min = 100.dp).padding(start = 12.dp),
            )
        }
        // Seeded by the current day, so the selection stays the same for a whole day.
        val day = (System.currentTimeMillis() / 86_400_000L).toInt()
        // Excludes the book the reader is in the middle of, so it never shows twice on screen.
        // With no position the slug is compared with null. take(2) returns fewer picks, or none,
        // when there are fewer originals. The order also depends on the order of repository.books.
        val themePicks = repository.books
            .filter { it.original && it.slug != position?.slug }
            .shuffled(Random(day))
            .take(2)
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // Each pick takes weight(1f), so a single remaining pick stretches across the whole
            // row.
            themePicks.forEach { themeBook ->
                Column(
                    modifier = Modifier.weight(1f).clickable { onBookClick(themeBook) },
                ) {
                    // The ratio is width over height, so a cover 150 dp wide is about 224 dp tall.
                    Cover(themeBook, repository, modifier = Modifier.fillMaxWidth().aspectRatio(0.67f))
                    Text(
                        themeBook.title,
                        modifier = Modifier.padding(top = 10.dp),
                        fontSize = 21.sp,
                        fontFamily = FontFamily.Serif,
                    )
                    Text(themeBook.author, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Text(
            "Подборка меняется каждый день",
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Читать без интернета",
            modifier = Modifier.padding(top = 24.dp, bottom = 10.dp),
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
