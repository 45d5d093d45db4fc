package ru.daltalio.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    var restart by remember { mutableStateOf(false) }
    var restartOriginal by remember { mutableStateOf(false) }
    var runHistory by remember { mutableStateOf(false) }
    var onlineRunHistory by remember { mutableStateOf(false) }
    // Keyed on the slug, so opening another book collapses these sections again. The dialog flags
    // above are not keyed and carry over.
    var history by remember(book.slug) { mutableStateOf(false) }
    var whyRead by remember(book.slug) { mutableStateOf(false) }
    // Keyed on revision as well, so a shelf change that bumps the revision re-reads the entry and
    // the chips show the new state.
    val entry = remember(book.slug, revision) { personal?.entry(book.slug) }
    // Publishes in two steps: the quick first fields appear first, then the full load replaces
    // them. While the value is null, the whole information block stays hidden. A new slug restarts
    // both loads.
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
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        IconButton(onBack) { Text("←", fontSize = 34.sp) }
        Cover(book, repo, Modifier.width(142.dp).height(212.dp).align(Alignment.CenterHorizontally))
        Text(book.title, Modifier.padding(top = 24.dp), style = MaterialTheme.typography.headlineLarge)
        Text(book.author, Modifier.padding(top = 6.dp))
        Text(
            CatalogFilters.description(book).form + " · " + book.rating,
            Modifier.padding(top = 8.dp, bottom = 22.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary
        )
        moods?.metadata(book.slug)?.let {
            Text(it.explanation, Modifier.padding(bottom = 16.dp), style = MaterialTheme.typography.bodyMedium)
        }
        if (entry != null && personal != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(entry.favorite, { toggleFavorite(personal, book, onShelfChanged) }, { Text("Избранное") }, Modifier.weight(1f))
                FilterChip(entry.queued, { toggleQueued(personal, book, onShelfChanged) }, { Text("Очередь") }, Modifier.weight(1f))
            }
            TextButton({ toggleRead(personal, book, entry, onShelfChanged) }) {
                Text(if (entry.read) "Снять отметку «Прочитано»" else "Отметить как прочитанное")
            }
        }
        if (book.original) {
            Button(onRead, Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                Text(if (original) "Читать оригинал" else "Читать оригинал онлайн")
            }
            when {
                // Download progress shows only while the file is not yet available. Once it is,
                // the when matches nothing and only the offline label below remains.
                !original && downloading -> {
                    // Maps percent 0..100 onto 0f..1f, so 45 becomes 0.45f.
                    LinearProgressIndicator({ percent / 100f }, Modifier.fillMaxWidth())
                    Text("Скачивание: $percent%", Modifier.padding(top = 8.dp))
                    TextButton(onCancel) { Text("Закрыть") }
                }
                !original -> OutlinedButton(onDownload, Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(top = 6.dp)) { Text("Скачать EPUB") }
            }
            if (original) {
                Text("Доступна офлайн", Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.primary)
            }
            if (store.latest(book.slug, "original") != null) {
                TextButton({ restartOriginal = true }) { Text("Начать заново") }
            }
        }
        Text("Интерактивная версия", Modifier.padding(top = 24.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
        when {
            // Checked before the interactive branch, so a collection always shows its story list,
            // even when it is also marked interactive.
            book.readingMode == "collection" -> {
                Text("Выберите произведение из сборника", style = MaterialTheme.typography.bodyMedium)
                // Keeps the order of book.stories. Slugs with no matching book in allBooks are
                // dropped without notice, so the list may be shorter or empty.
                val items = book.stories.mapNotNull { slug -> repo.allBooks.firstOrNull { it.slug == slug } }
                items.forEach { story -> TextButton({ openStory(onBook, story) }, Modifier.fillMaxWidth()) { Text(story.title) } }
            }
            book.interactive -> {
                OutlinedButton(onStory, Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(top = 6.dp)) {
                    Text(detailsButtonText(store, book))
                }
                // Restart is offered when either an online or an interactive position exists.
                if (store.latest(book.slug, "online") != null || store.latest(book.slug, "interactive") != null) {
                    TextButton({ restart = true }) { Text("Пройти заново") }
                }
                // Needs both saved online runs and an online repository, since the dialog it opens
                // requires the repository too.
                if (store.onlineRuns(book.slug).isNotEmpty() && online != null) {
                    TextButton({ onlineRunHistory = true }) { Text("Открыть другую онлайн-версию") }
                }
                if (store.runs(book.slug).isNotEmpty()) {
                    TextButton({ runHistory = true }) { Text("Открыть другую версию") }
                }
            }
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
            // When collapsed, shows only the text before the first blank line. Without a blank
            // line this is the whole text, and no toggle appears.
            Text(if (history) fields.history else fields.history.substringBefore("\n\n"), Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodyLarge, lineHeight = 26.sp)
            if (fields.history.contains("\n\n")) {
                TextButton({ history = !history }) {
                    Text(if (history) "Свернуть историю" else "Читать всю историю")
                }
            }
            Spacer(Modifier.height(18.dp))
            Text("Зачем читать", style = MaterialTheme.typography.titleLarge)
            // Same first-paragraph rule as the history above.
            Text(if (whyRead) fields.whyRead else fields.whyRead.substringBefore("\n\n"), Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodyLarge, lineHeight = 26.sp)
            if (fields.whyRead.contains("\n\n")) {
                TextButton({ whyRead = !whyRead }) {
                    Text(if (whyRead) "Свернуть" else "Раскрыть смыслы произведения")
                }
            }
        }
        // The click lambdas are not composable, so the context is captured here for them to use.
        val context = LocalContext.current
        TextButton({ openOnBookSite(context, book) }, Modifier.padding(vertical = 16.dp)) { Text("Открыть книгу на сайте") }
        TextButton(onClick = { shareBook(context, book) }) { Text("Поделиться ссылкой") }
    }
    // Dialogs sit outside the scrolling column so they overlay it. Each confirm clears its own
    // flag before running the action, so the dialog closes either way.
    if (restart) RestartReadingDialog(true, { restart = false; onNewStory() }) { restart = false }
    if (restartOriginal) RestartReadingDialog(false, { restartOriginal = false; onRestartOriginal() }) { restartOriginal = false }
    // Passes no current version, so none of the listed runs is marked as the open one.
    if (runHistory) RunHistoryDialog(
        bookSlug = book.slug,
        story = repo.story(book.slug),
        store = store,
        currentVersion = null,
        onSelect = { position -> runHistory = false; onRun(position) },
        onDismiss = { runHistory = false }
    )
    if (onlineRunHistory && online != null) OnlineRunHistoryDialog(book, store, online, { position ->
        onlineRunHistory = false
        onRun(position)
    }, { onlineRunHistory = false })
}

@Composable
private fun Cover(book: Book, repository: BookRepository, modifier: Modifier) {
    // With Fit, the image keeps its proportions, and the 2 dp padding over the cover colour leaves
    // a coloured frame and fills any empty margin.
    SafeAsyncImage(
        url = book.cover, cacheFile = repository.coverFile(book.slug), contentDescription = book.title,
        modifier = modifier.background(androidx.compose.ui.graphics.Color(book.coverColor)).padding(2.dp),
        contentScale = ContentScale.Fit, title = book.title.split(" ").take(4).joinToString(" "), author = book.author, fontSize = 13.sp
    )
}
