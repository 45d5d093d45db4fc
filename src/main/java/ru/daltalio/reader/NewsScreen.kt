/*
 * Shows a news feed from the repository, narrowed by a search string and a category chip, and
 * swaps to a full view of one article when a card is tapped. The feed list, query, category,
 * selected article, busy flag and status text are remembered state. A reload runs the repository
 * refresh off the main thread, then copies its article list back into that state. Read and saved
 * flags go through the reading store: each card takes a snapshot from it, and the card buttons
 * write changes back.
 */
package ru.daltalio.reader

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun NewsScreen(
    news: NewsRepository,
    session: SiteSession,
    store: ReadingStore,
    onBook: (String) -> Unit,
) {
    // Starts from whatever list the repository already holds, so earlier articles appear before
    // the first reload finishes.
    var articles by remember { mutableStateOf(news.articles) }
    var query by remember { mutableStateOf("") }
    // "all" matches the key of the first filter chip and is passed unchanged to
    // NewsRepository.search.
    var category by remember { mutableStateOf("all") }
    var selected by remember { mutableStateOf<NewsArticle?>(null) }
    // The flag is set before the coroutine starts, so a second tap in the same frame already sees
    // it, and it disables the refresh button.
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Reloads the feed in the background; ignored while a reload is already running.
    fun refresh() {
        if (busy) return
        busy = true; scope.launch {
            try {
                withContext(Dispatchers.IO) { news.refresh(session) }
                // The repository refresh does not touch this state, so the list is read back from
                // the repository once the IO block returns.
                articles = news.articles; status = "Лента обновлена"
            } catch (e: Exception) {
                // With cached articles, every failure gets the same notice. With none, an
                // IllegalStateException shows its own message; a null message gives an empty
                // status, which the text check further down hides.
                status =
                    if (articles.isNotEmpty()) "Нет обновления. Показаны сохранённые публикации."
                    else if (e is IllegalStateException) e.message ?: ""
                    else "Не удалось обновить ленту. Проверьте подключение."
            } finally {
                // Runs on success and on failure alike, so a failed reload does not leave the
                // button disabled.
                busy = false
            }
        }
    }

    // The Unit key makes this run once, when the screen first enters composition.
    LaunchedEffect(Unit) { refresh() }
    // Back is intercepted only while an article is open, and returns to the list.
    BackHandler(selected != null) { selected = null }
    // Remembered so the Russian-locale formatter is built once; it uses the device time zone for
    // the shown day.
    val formatter = remember { DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru")).withZone(ZoneId.systemDefault()) }

    fun label(article: NewsArticle) = newsLabel(formatter, article)

    val context = LocalContext.current
    selected?.let { article ->
        // An opened article counts as read.
        LaunchedEffect(article.id) { store.newsSnapshot(true, articleView(context, article)) }
        LazyColumn(contentPadding = PaddingValues(24.dp)) {
            item {
                IconButton(onClick = { selected = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
                Text(label(article), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            }
            item {
                Text(article.title, Modifier.padding(vertical = 18.dp), style = MaterialTheme.typography.headlineLarge)
                Text(article.body, style = MaterialTheme.typography.bodyLarge)
            }
            // The book button appears only when the article has a slug, and passes that slug to
            // onBook.
            article.slug?.let { slug -> item { Button(onClick = { onBook(slug) }, modifier = Modifier.fillMaxWidth().padding(top = 24.dp)) { Text("Открыть произведение") } } }
        }
        // Returning here means the list below is not composed while an article is open.
        return
    }
    // Recomputed on every recomposition, so typing or picking a chip filters at once without a
    // reload.
    val visible = NewsRepository.search(articles, query, category)
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 24.dp, vertical = 16.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Новости", style = MaterialTheme.typography.headlineLarge)
                TextButton(onClick = ::refresh, enabled = !busy) {
                    Text(if (busy) "Обновляем…" else "Обновить")
                }
            }
            Text(
                "Новинки библиотеки и жизнь ЛИСТОПАДА",
                Modifier.padding(top = 8.dp, bottom = 16.dp),
            )
            OutlinedTextField(value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Поиск") }, singleLine = true)
            Row(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The first value of each pair is the key matched against the article category;
                // the second is the chip text.
                listOf("all" to "Все", "release" to "Новинки", "information" to "Информация").forEach { (key, title) ->
                    FilterChip(selected = category == key, onClick = { category = key }, label = { Text(title) })
                }
            }
            if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall)
        }
        LazyColumn(contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp)) {
            // Two cases: an empty feed gets the "coming soon" text, and a non-empty feed with no
            // matches gets a hint to change the filter.
            if (visible.isEmpty()) item {
                Text(
                    if (articles.isEmpty()) "Публикации скоро появятся" else "Ничего не найдено",
                    modifier = Modifier.padding(top = 20.dp, bottom = 12.dp),
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    if (articles.isEmpty()) "Здесь будут новые произведения, события и сообщения команды. Новости доступны независимо от push-уведомлений." else "Попробуйте другие слова или выберите «Все».",
                )
            }
            // Keying by id keeps each card's remembered snapshot with its article when filtering
            // or a reload changes positions.
            items(visible, key = { it.id }) { article ->
                OutlinedCard(
                    onClick = { selected = article },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                ) {
                    // The snapshot is remembered per article id, and the read and saved buttons
                    // replace it with the state they store.
                    var view by remember(article.id) { mutableStateOf(store.newsSnapshot(false, articleView(context, article))) }
                    // view.cover is read again only when the id or coverPath changes, not on every
                    // recomposition.
                    val cover = remember(article.id, view.coverPath) { view.cover }
                    Column(Modifier.padding(16.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            cover?.let { Image(it.asImageBitmap(), article.title, Modifier.width(62.dp).height(82.dp).background(MaterialTheme.colorScheme.secondaryContainer), contentScale = ContentScale.Crop) }
                            Column(Modifier.weight(1f)) {
                                Text(label(article), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                                Text(article.title, style = MaterialTheme.typography.titleMedium)
                                Text(view.excerpt)
                                // Only read is flipped, and the current saved value is passed
                                // through. For example, read false and saved true stores (true,
                                // true). The local copy then changes so the chip label updates
                                // without a new snapshot.
                                AssistChip(onClick = { store.setNewsState(article.id, read = !view.read, saved = view.saved); view = view.copy(read = !view.read) }, label = { Text(if (view.read) "Прочитано" else "Непрочитано") }, modifier = Modifier.padding(top = 8.dp))
                            }
                            // Mirrors the read chip: saved is flipped, read is kept, the store is
                            // written first and then the local copy.
                            IconButton(onClick = { store.setNewsState(article.id, read = view.read, saved = !view.saved); view = view.copy(saved = !view.saved) }) {
                                Text(if (view.saved) "★" else "☆", style = MaterialTheme.typography.titleMedium)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Any category other than "release" is labelled as information. publishedAt must be ISO-8601
 * instant text that Instant.parse accepts, or formatting throws.
 */
internal fun newsLabel(formatter: DateTimeFormatter, article: NewsArticle) =
    (if (article.category == "release") "Новинки" else "Информация") + " · " + formatter.format(Instant.parse(article.publishedAt))
