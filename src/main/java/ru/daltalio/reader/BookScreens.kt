/*
 * Builds the reader's main Compose screens: the library home list with its brand header and
 * continue-reading card, catalog book rows and covers, the book details page, and a profile entry
 * point that passes everything on to ProfileSections. The screens read books, availability and
 * saved positions from BookRepository, ReadingStore and PersonalLibraryStore directly during
 * composition. Cover bitmaps and details texts are fetched on Dispatchers.IO through produceState.
 * Navigation and store changes leave through callbacks. The caller's revision integer is used as a
 * remember key, so cached reads such as the latest position or a shelf entry refresh only when the
 * caller changes it.
 */
package ru.daltalio.reader

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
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

/**
 * Header row with the brand image on the left and a search icon button on the right, shown only
 * when onSearch is given; compact shrinks the vertical padding from 16 to 6 dp and the image
 * height from 65 to 44 dp.
 */
@Composable
fun Brand(onSearch: (() -> Unit)? = null, compact: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = if (compact) 6.dp else 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Picks the artwork by the surrounding content color, not the background. White content
        // has luminance 1.0, above 0.5, so the light lockup is used, which suits a dark
        // background; black content (luminance 0) selects the dark variant.
        val brandImage = if (LocalContentColor.current.luminance() > 0.5f) {
            R.drawable.brand_lockup_light
        } else {
            R.drawable.brand_dark
        }
        // weight(1f) lets the image take all the width the search button leaves, and Fit with
        // CenterStart keeps the whole logo visible and pinned to the left inside that space.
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
        // With a null callback no button is composed at all, so the logo alone spans the row.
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
    // Read once per revision instead of on every recomposition, so a newly saved position shows on
    // the card only after revision changes.
    val latest = remember(revision) { store.latest() }
    // Falls back to "shinel" when the last read book is not in the library; its card then shows
    // no saved place.
    val continueBook = repo.allBooks.find { it.slug == latest?.slug } ?: repo.books.first { it.slug == "shinel" }
    // The books that can be read without a network: bundled or fully downloaded.
    val books = repo.allBooks.filter { repo.available(it.slug) }
    // The list is two fixed items followed by one item per available book; the bottom padding
    // keeps the last book clear of the screen edge.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        // The catalog callback doubles as the search action, and the header turns compact once
        // there is a saved position, since the header item then drops its intro block.
        item { Brand(onCatalog, latest != null) }
        item {
            // The saved position is passed only when it belongs to the shown book. After the
            // "shinel" fallback the slugs differ and the card gets null, which also switches the
            // header item to its first-visit texts.
            LibraryItem(
                continueBook, latest?.takeIf { it.slug == continueBook.slug }, repo, photoBackground,
                onBook, onContinue, onMood, onCatalog, onShelf, onDownloads,
            )
        }
        // Keys and content types are built from the same filtered list, so the index passed to
        // each item matches a position in books.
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
        // First-visit block: shown only without a matching saved position, it introduces the app
        // and offers a button into the catalog through onAllBooks.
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
        // The section title follows the same null check, reading as a return-to-reading heading
        // when a position exists and as an introduction to the classics otherwise.
        Text(
            if (position != null) "Вернуться к чтению"
            else "Знакомство с классикой",
            modifier = Modifier.padding(bottom = 12.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        // highlighted comes from photoBackground; over a photo the card uses a fixed dark fill at
        // 82% alpha instead of the nearly opaque theme surface.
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
        // IntrinsicSize.Min on the row plus fillMaxHeight on both buttons keeps the two buttons
        // equal in height even when one label wraps to two lines.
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
            // widthIn(min = 100.dp) stops the weighted title from squeezing this button below that
            // width.
            HomeActionButton(
                "Все книги",
                onAllBooks,
                modifier = Modifier.widthIn(min = 100.dp).padding(start = 12.dp),
            )
        }
        // Seeded by the current day, so the selection stays the same for a whole day.
        val day = (System.currentTimeMillis() / 86_400_000L).toInt()
        // Only original books are candidates, and the book being continued is left out so it is
        // not offered twice; with fewer than two candidates take(2) yields fewer cards. For the
        // seed, 172_800_000 ms divided by 86_400_000 gives day 2, and every moment up to
        // 259_199_999 ms gives the same shuffle; the number changes at UTC midnight, not local
        // midnight.
        val themePicks = repository.books
            .filter { it.original && it.slug != position?.slug }
            .shuffled(Random(day))
            .take(2)
        // Each pick gets weight(1f), so a single pick fills the whole row and two share it evenly;
        // tapping a pick's cover or texts opens that book by slug.
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            themePicks.forEach { themeBook ->
                Column(
                    modifier = Modifier.weight(1f).clickable { onBookClick(themeBook.slug) },
                ) {
                    // aspectRatio 0.67 makes the height about 1.5 times the column width, a
                    // portrait cover shape.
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
        // Heading for the offline list that LibraryScreen appends after this item.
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
    // Tapping the cover always opens the book, while the button below continues from the saved
    // place when there is one.
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(
            book,
            repository,
            Modifier.width(86.dp).height(130.dp).clickable { onOpen(book.slug) },
        )
        Column(Modifier.padding(start = 14.dp).weight(1f)) {
            // Any saved mode other than "original", for example "interactive" or "online", gets
            // the branching-plot label; with no position the card defaults to the original label.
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
                // updated is passed to Date as epoch milliseconds and formatted with Russian month
                // names as day, short month and 24-hour time.
                Text(
                    SimpleDateFormat("d MMM, HH:mm", Locale.forLanguageTag("ru"))
                        .format(Date(savedPosition.updated)),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // One button, two routes: with a saved position it calls onContinue with that
            // position, otherwise onOpen with the slug, the same as the cover tap.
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

/**
 * Shows a book cover in a rounded box. Until a bitmap is available, or if none is found, the title
 * is drawn in its place on the surfaceVariant background, up to four lines.
 */
@Composable
fun Cover(book: Book, repo: BookRepository, modifier: Modifier) {
    // Keyed on slug and cover, so a changed cover restarts loading; the state starts at null, so
    // the title placeholder appears first.
    val bitmap = produceState<Bitmap?>(null, book.slug, book.cover) {
        // Two-step load: the cached bitmap is shown first, then whatever coverBitmap returns
        // replaces it, including null. Both calls run on the IO dispatcher, which keeps disk or
        // network reads off the main thread.
        value = withContext(Dispatchers.IO) { repo.cachedCoverBitmap(book) }
        value = withContext(Dispatchers.IO) { repo.coverBitmap(book) }
    }
    // The clip comes before the background, so the fill and the cropped image share the rounded 5
    // dp corners; the caller's modifier sets the size.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(5.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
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

/**
 * One catalog row: the whole row is clickable, and the labels show the form from CatalogFilters,
 * the rating and, when the book is available locally, an offline note.
 */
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
        Cover(book, repo, Modifier.width(64.dp).height(94.dp))
        Column(Modifier.weight(1f).padding(start = 18.dp)) {
            Text(book.title, style = MaterialTheme.typography.titleLarge)
            Text(book.author, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyMedium)
            Text(
                CatalogFilters.description(book).form + " · " + book.rating,
                Modifier.padding(top = 7.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            // repo.available runs on each recomposition; it is the same check that LibraryScreen
            // uses to build its offline list.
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

/*
 * Book details: the header, shelf controls, the original and interactive
 * version blocks, background information and the dialogs they open.
 */
@Composable
fun DetailsScreen(
    book: Book, repo: BookRepository, store: ReadingStore,
    revision: Int,
    downloading: Boolean,
    percent: Int,
    onBack: () -> Unit,
    onRead: () -> Unit,
    onRestartOriginal: () -> Unit,
    onStory: () -> Unit,
    onNewStory: () -> Unit,
    onRun: (ReadingPosition) -> Unit,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    online: OnlineStoryRepository? = null,
    onBook: (String) -> Unit = {},
    personal: PersonalLibraryStore? = null,
    onShelfChanged: () -> Unit = {},
    moods: MoodRepository? = null
) {
    // This flag and the next two are remembered without a key, unlike history and whyRead below,
    // which reset to collapsed whenever book.slug changes.
    var restart by remember { mutableStateOf(false) }
    var restartOriginal by remember { mutableStateOf(false) }
    var runHistory by remember { mutableStateOf(false) }
    var onlineRunHistory by remember { mutableStateOf(false) }
    var history by remember(book.slug) { mutableStateOf(false) }
    var whyRead by remember(book.slug) { mutableStateOf(false) }
    // The shelf entry is re-read only when the slug or revision changes, so the chips and the read
    // button show a toggle only after revision changes.
    val entry = remember(book.slug, revision) { personal?.entry(book.slug) }
    // Restarted only when the slug changes. The section stays hidden while the value is null, then
    // shows the firstDaltalioFields result, which the result of load then replaces.
    val information = produceState<BookInformation?>(null, book.slug) {
        value = withContext(Dispatchers.IO) {
            BookDetailsInformationRepository.firstDaltalioFields(book, repo)
        }
        value = withContext(Dispatchers.IO) {
            BookDetailsInformationRepository.load(book, repo)
        }
    }.value
    // Re-checked when the catalog revision or the download state changes.
    val original = remember(revision, downloading) { repo.available(book.slug) }
    // The whole page scrolls as one column; the dialogs are composed after it, outside the scroll.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        IconButton(onBack, content = backIconLambda)
        Cover(book, repo, Modifier.width(142.dp).height(212.dp).align(Alignment.CenterHorizontally))
        Text(book.title, Modifier.padding(top = 24.dp), style = MaterialTheme.typography.headlineLarge)
        Text(book.author, Modifier.padding(top = 6.dp))
        Text(
            CatalogFilters.description(book).form + " · " + book.rating,
            Modifier.padding(top = 8.dp, bottom = 22.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary
        )
        // The mood explanation appears only when a MoodRepository is passed and it holds metadata
        // for this slug.
        moods?.metadata(book.slug)?.let {
            Text(it.explanation, Modifier.padding(bottom = 16.dp), style = MaterialTheme.typography.bodyMedium)
        }
        // The shelf controls need both a store and an entry for the book; if either is missing,
        // the block is skipped.
        if (entry != null && personal != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(entry.favorite, { toggleFavoriteThenCallback(personal, book, onShelfChanged) }, favoritesLambda, Modifier.weight(1f))
                FilterChip(entry.queued, { toggleQueueThenCallback(personal, book, onShelfChanged) }, wantToReadLambda, Modifier.weight(1f))
            }
            // The read mark is flipped from the remembered entry: a read entry is sent as false,
            // an unread one as true.
            TextButton({ setReadThenCallback(personal, book, entry, onShelfChanged) }) {
                Text(if (entry.read) "Снять отметку «Прочитано»" else "Отметить как прочитанное")
            }
        }
        // The original-text block appears only for books that have an original; the button label
        // tells whether the text is local or will be read online.
        if (book.original) {
            Button(onRead, Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                Text(if (original) "Читать оригинал" else "Читать оригинал онлайн")
            }
            when {
                // Order matters: the download-in-progress case must come first, because the next
                // branch matches every book that is not yet available. For example, percent 45
                // draws the bar at 0.45 next to "45%". Available books match neither branch and
                // get the offline note below.
                !original && downloading -> {
                    LinearProgressIndicator({ percent / 100f }, Modifier.fillMaxWidth())
                    Text("Скачивание: $percent%", Modifier.padding(top = 8.dp))
                    TextButton(onCancel, content = cancelLoadingLambda)
                }
                !original -> OutlinedButton(onDownload, Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(top = 6.dp), content = downloadForOfflineLambda)
            }
            if (original) {
                Text("Доступна офлайн", Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.primary)
            }
            // A restart offer appears only when the store holds a saved "original" position for
            // this book.
            if (store.latest(book.slug, "original") != null) {
                TextButton({ restartOriginal = true }, content = readOriginalFirstLambda)
            }
        }
        Text("Интерактивная версия", Modifier.padding(top = 24.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
        when {
            // Collections list their member works. Slugs in stories that allBooks does not contain
            // are dropped by mapNotNull, so the list can be shorter than stories.
            book.readingMode == "collection" -> {
                Text("Выберите произведение из сборника", style = MaterialTheme.typography.bodyMedium)
                val items = book.stories.mapNotNull { slug -> repo.allBooks.firstOrNull { it.slug == slug } }
                items.forEach { story -> TextButton({ invokeWithSlug(onBook, story) }, Modifier.fillMaxWidth()) { Text(story.title) } }
            }
            // For interactive books the main button starts or continues a run. The extra buttons
            // appear only when there is something to restart or list: a saved online or
            // interactive position, online runs together with an online repository, or saved local
            // runs.
            book.interactive -> {
                OutlinedButton(onStory, Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(top = 6.dp)) {
                    readButtonLabel(store, book)
                }
                if (store.latest(book.slug, "online") != null || store.latest(book.slug, "interactive") != null) {
                    TextButton({ restart = true }, content = newReadingLambda)
                }
                if (store.onlineRuns(book.slug).isNotEmpty() && online != null) {
                    TextButton({ onlineRunHistory = true }, content = myOnlineReadingsLambda)
                }
                if (store.runs(book.slug).isNotEmpty()) {
                    TextButton({ runHistory = true }, content = savedReadingsLambda)
                }
            }
            // when is checked top to bottom, so the planned note shows only for books that are
            // neither collections nor interactive; a blank interactiveNote is replaced by a
            // default sentence.
            book.interactiveStatus == "planned" -> {
                Text("В разработке", style = MaterialTheme.typography.titleLarge)
                Text(
                    book.interactiveNote.ifBlank { "Альтернативная версия пока не опубликована." },
                    Modifier.padding(top = 6.dp, bottom = 0.dp)
                )
            }
            else -> Text("Статус версии уточняется при обновлении каталога.", style = MaterialTheme.typography.bodyMedium)
        }
        information?.let { fields ->
            HorizontalDivider(Modifier.padding(vertical = 24.dp))
            Text("История произведения", style = MaterialTheme.typography.titleLarge)
            // When collapsed, only the text before the first blank line is shown: "A\n\nB"
            // displays "A". A history with no blank line is shown whole, and the toggle below is
            // hidden because there is nothing more to reveal.
            Text(if (history) fields.history else fields.history.substringBefore("\n\n"), Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodyLarge, lineHeight = 26.sp)
            if (fields.history.contains("\n\n")) {
                TextButton({ history = !history }) {
                    Text(if (history) "Свернуть историю" else "Читать всю историю")
                }
            }
            Spacer(Modifier.height(18.dp))
            Text("Зачем читать", style = MaterialTheme.typography.titleLarge)
            // The same collapse rule as the history block, with its own flag.
            Text(if (whyRead) fields.whyRead else fields.whyRead.substringBefore("\n\n"), Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodyLarge, lineHeight = 26.sp)
            if (fields.whyRead.contains("\n\n")) {
                TextButton({ whyRead = !whyRead }) {
                    Text(if (whyRead) "Свернуть" else "Раскрыть смыслы произведения")
                }
            }
        }
        val context = LocalContext.current
        // Both buttons build a web address from the slug. The first opens it with ACTION_VIEW, the
        // second offers it as plain text through a share chooser.
        TextButton({ openWorldPage(context, book) }, Modifier.padding(vertical = 16.dp), content = sitePageLinkLambda)
        TextButton(onClick = { shareWorldLink(context, book) }, content = shareLinkLambda)
    }
    // Each dialog clears its own flag before running the confirm callback, and the trailing lambda
    // clears it on dismissal.
    if (restart) RestartReadingDialog(true, { restart = false; onNewStory() }) { restart = false }
    if (restartOriginal) RestartReadingDialog(false, { restartOriginal = false; onRestartOriginal() }) { restartOriginal = false }
    // Passes no current run, so none of the listed runs is marked as the open one.
    if (runHistory) RunHistoryDialog(
        slug = book.slug,
        world = repo.story(book.slug),
        store = store,
        currentRun = null,
        onOpen = { position -> runHistory = false; onRun(position) },
        onClose = { runHistory = false }
    )
    // Shown only while an OnlineStoryRepository is present. Choosing a run closes the dialog
    // first, then opens that position through onRun, the same route local runs take.
    if (onlineRunHistory && online != null) OnlineRunHistoryDialog(book, store, online, { position ->
        onlineRunHistory = false
        onRun(position)
    }, { onlineRunHistory = false })
}

/**
 * Reads a Boolean MutableState directly, without property delegation.
 */
private fun detailsFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes a Boolean MutableState directly; setting it triggers recomposition of its readers.
 */
private fun setDetailsFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * The store is changed before the callback, so anything the callback triggers already sees the new
 * favorite state.
 */
private fun toggleFavoriteThenCallback(store: PersonalLibraryStore, book: Book, block: () -> Unit) {
  store.toggleFavorite(book.slug)
  block()
}

/**
 * Same order as the favorite toggle: the queue is updated first, then the callback runs.
 */
private fun toggleQueueThenCallback(store: PersonalLibraryStore, book: Book, block: () -> Unit) {
  store.toggleQueue(book.slug)
  block()
}

/**
 * The new read value is the negation of the entry snapshot passed in, not a fresh read from the
 * store.
 */
private fun setReadThenCallback(store: PersonalLibraryStore, book: Book, entry: ShelfEntry, block: () -> Unit) {
  store.setRead(book.slug, !entry.read)
  block()
}

/**
 * Adapts a slug callback to a Book by passing its slug.
 */
private fun invokeWithSlug(block: (String) -> Unit, book: Book) {
  block(book.slug)
}

/**
 * Lowers the flag first, then runs the action.
 */
private fun dismissThenCall(block: () -> Unit, state: MutableState<Boolean>) {
  state.value = false
  block()
}

// Offers to continue when a saved position exists in either reading mode.
@Composable
private fun RowScope.readButtonLabel(store: ReadingStore, book: Book) {
  // Uses the same two-mode check that decides whether the restart button is shown, so a continue
  // label always comes with a restart option.
  Text(
    text = if (
      store.latest(book.slug, "online") != null ||
      store.latest(book.slug, "interactive") != null
    ) {
      "Продолжить своё прохождение"
    } else {
      "Читать альтернативную версию"
    },
  )
}

/**
 * Starts a view activity for the site page of this slug from the given Context.
 */
private fun openWorldPage(context: android.content.Context, book: Book) {
  context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://worlds-library.example/worlds/${book.slug}")))
}

private fun shareWorldLink(context: android.content.Context, book: Book) {
  // Sends only the address as plain text; createChooser asks for the receiving app each time
  // instead of using a default.
  val intent = Intent(Intent.ACTION_SEND).apply {
    type = "text/plain"
    putExtra(Intent.EXTRA_TEXT, "https://worlds-library.example/worlds/${book.slug}")
  }
  context.startActivity(Intent.createChooser(intent, "Ссылка на произведение"))
}

/**
 * Closes the flag, then hands the chosen position to the callback.
 */
private fun dismissWithPosition(block: (ReadingPosition) -> Unit, state: MutableState<Boolean>, position: ReadingPosition) {
  state.value = false
  block(position)
}

// Paragraphs in the text are separated by blank lines.
@Composable
private fun EditorialBlock(title: String, text: String) {
  Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 14.dp))
  // Empty pieces from runs of blank lines are dropped: "A\n\n\n\nB" splits into "A", "", "B" and
  // prints two paragraphs.
  text.split("\n\n").filter { it.isNotBlank() }.forEach {
    Text(it, style = MaterialTheme.typography.bodyLarge, lineHeight = 26.sp, modifier = Modifier.padding(bottom = 18.dp))
  }
  Spacer(Modifier.height(10.dp))
}

/**
 * Composable content slots are kept as top-level values, so the same lambda instance is passed on
 * every recomposition.
 */
private val searchIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = "Найти книгу")
}
/**
 * shadow = null removes any text shadow the labelLarge style carries.
 */
private val openCatalogButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Открыть каталог", style = MaterialTheme.typography.labelLarge.copy(shadow = null))
}
private val backIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
}
private val favoritesLambda: @Composable () -> Unit = { Text("Избранное") }
private val wantToReadLambda: @Composable () -> Unit = { Text("Хочу прочитать") }
private val cancelLoadingLambda: @Composable RowScope.() -> Unit = { Text("Отменить загрузку") }
private val downloadForOfflineLambda: @Composable RowScope.() -> Unit = { Text("Скачать для чтения без интернета") }
private val readOriginalFirstLambda: @Composable RowScope.() -> Unit = { Text("Читать оригинал сначала") }
private val newReadingLambda: @Composable RowScope.() -> Unit = { Text("Новое прохождение") }
private val myOnlineReadingsLambda: @Composable RowScope.() -> Unit = { Text("Мои онлайн-прохождения") }
private val savedReadingsLambda: @Composable RowScope.() -> Unit = { Text("Сохранённые прохождения") }
private val sitePageLinkLambda: @Composable RowScope.() -> Unit = { Text("Страница произведения на сайте ↗") }
private val shareLinkLambda: @Composable RowScope.() -> Unit = { Text("Поделиться ссылкой") }

// The profile screen hands its state and callbacks to the profile sections;
// the small state accessors below are used by the book screens.

@Composable fun ProfileScreen(
    repo: BookRepository,
    store: ReadingStore,
    session: SiteSession,
    revision: Int,
    onSettings: () -> Unit,
    onNotifications: () -> Unit,
    onProgress: () -> Unit = {},
    onNotebook: () -> Unit = {},
    onShelf: () -> Unit = {},
    onDownloads: () -> Unit = {},
    personal: PersonalLibraryStore? = null,
    stats: ReadingStats? = null,
    onChanged: () -> Unit = {},
    onAccountChanged: () -> Unit = {},
    syncEngine: LibrarySyncEngine? = null,
    guestImport: (@Composable () -> Unit)? = null,
    notebook: NotebookStore? = null,
    onBackupBusy: (Boolean) -> Unit = {},
) = ProfileSections(
    repo, store, session, revision, onSettings, onNotifications, onProgress,
    onNotebook, onShelf, onDownloads, personal, stats, onChanged, onAccountChanged, syncEngine, guestImport, notebook, onBackupBusy,
)

/**
 * Short reader for a loaded cover state; it yields null while no bitmap has been set.
 */
private val State<Bitmap?>.cover get() = value

/**
 * Same reader for a details-information state, null until a load has produced fields.
 */
private fun State<BookInformation?>.information(): BookInformation? = value
