package ru.daltalio.reader

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun Brand(onSearch: (() -> Unit)? = null, compact: Boolean = false) {
    // Compact mode shrinks the vertical padding from 16dp to 6dp and the image height from 65dp to
    // 44dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = if (compact) 6.dp else 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Light content colour (luminance above 0.5) means a dark background, so the light lockup
        // is drawn. Otherwise the dark one is used.
        val brandImage = if (LocalContentColor.current.luminance() > 0.5f) {
            R.drawable.brand_lockup_light
        } else {
            R.drawable.brand_dark
        }
        Image(
            painter = painterResource(brandImage),
            contentDescription = "МИРВКНИГЕ",
            modifier = Modifier
                .weight(1f)
                .height(if (compact) 44.dp else 65.dp)
                .padding(end = 16.dp),
            alignment = Alignment.CenterStart,
            contentScale = ContentScale.Fit
        )
        // The search button appears only when a callback is given. Without one, the brand image
        // takes the whole row through its weight.
        if (onSearch != null) {
            IconButton(onClick = onSearch) {
                Icon(
                    Icons.Rounded.Search,
                    contentDescription = "Найти книгу",
                    modifier = Modifier.size(30.dp)
                )
            }
        }
    }
}

// The library screen: its remembered reading position, its list of books and the items that fill it.

@Composable
fun LibraryScreen(
    repo: BookRepository,
    store: ReadingStore,
    revision: Int,
    onBook: (String) -> Unit,
    onContinue: (ReadingPosition) -> Unit,
    onCatalog: () -> Unit,
    onMood: () -> Unit = {},
    onShelf: () -> Unit = {},
    onDownloads: () -> Unit = {},
    photoBackground: Boolean = false
) {
    // Rereads the store only when revision changes; other recompositions reuse the cached
    // position.
    val latest = remember(revision) { store.latest() }
    // Falls back to "shinel" when the last read book is not in the library; its card then shows
    // no saved place.
    val continueBook = repo.allBooks.find { it.slug == latest?.slug } ?: repo.books.first { it.slug == "shinel" }
    // The books that can be read without a network: bundled or fully downloaded.
    val books = repo.allBooks.filter { repo.available(it.slug) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { Brand(onCatalog, latest != null) }
        item {
            LibraryItem(
                continueBook, latest?.takeIf { it.slug == continueBook.slug }, repo, photoBackground,
                onBook, onContinue, onMood, onCatalog, onShelf, onDownloads,
            )
        }
        // Slugs are the item keys, so they must be unique among available books; LazyColumn
        // rejects duplicate keys.
        items(books.size, LibraryItemKey({ it.slug }, books), LibraryItemContentType(LibraryItemDefaultNull, books)) {
            LibraryBookItem(it, books, repo, onBook)
        }
    }
}

// Header item of the library list: intro texts, the action buttons and a daily
// selection of original books.
@Composable
private fun LazyItemScope.LibraryItem(
    book: Book,
    position: ReadingPosition?,
    repository: BookRepository,
    highlighted: Boolean,
    onBookClick: (String) -> Unit,
    onContinue: (ReadingPosition) -> Unit,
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
            BookCard(book, repository, onBookClick, position, onContinue)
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
                    modifier = Modifier.weight(1f).clickable { onBookClick(themeBook.slug) },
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

@Composable
fun Cover(book: Book, repo: BookRepository, modifier: Modifier) {
    // Starts as null, so the title text shows until a bitmap arrives. The loader reruns whenever
    // slug or cover changes, and decoding runs on the IO dispatcher to keep it off the main
    // thread.
    val bitmap = produceState<Bitmap?>(null, book.slug, book.cover) {
        value = withContext(Dispatchers.IO) { repo.cachedCover(book) }
        value = withContext(Dispatchers.IO) { repo.cover(book) }
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(5.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // A null bitmap, whether still loading, missing or failed to decode, falls through to the
        // serif title, capped at four lines.
        bitmap.value?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Обложка: ${book.title}",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
            ?: Text(
                text = book.title,
                modifier = Modifier.padding(8.dp),
                fontFamily = FontFamily.Serif,
                maxLines = 4
            )
    }
}
