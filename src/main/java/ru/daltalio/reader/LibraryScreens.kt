/*
 * Two Compose screens for a book library: a personal shelf with four tabs and a downloads list
 * with a removal dialog, plus a byte-size formatter. ShelfScreen merges shelf entries, completed
 * books from the stats summary and the newest reading position per book. It then filters and sorts
 * the catalogue for the chosen tab. DownloadsScreen loads per-book download info on the IO
 * dispatcher and shows books that have saved files, are bundled, are downloading or have failed.
 * Both screens take `revision` as a key, so raising it from outside recomputes their cached data.
 */
package ru.daltalio.reader

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

@Composable
fun ShelfScreen(
    repo: BookRepository,
    reading: ReadingStore,
    personal: PersonalLibraryStore,
    stats: ReadingStats,
    revision: Int,
    onBack: () -> Unit,
    onBook: (String) -> Unit,
) {
    // Saved across configuration changes; any value other than the three named tabs acts as
    // "reading" through the `else` branch below.
    var tab by rememberSaveable { mutableStateOf("reading") }
    // Keyed by `revision` only, so shelf edits appear once the caller raises `revision`.
    val entries = remember(revision) { personal.entries().associateBy { it.slug } }
    val completed = remember(revision) {
        stats.summary().books.filter { it.completedAt != null }.map { it.slug }.toSet()
    }
    // Most recent reading position of each book across all reading modes
    val positions = remember(revision) {
        // A null value means the book has no position in any of the three modes, and the "reading"
        // tab depends on that.
        repo.allBooks.associate { book ->
            book.slug to listOf("original", "interactive", "online").mapNotNull {
                reading.latest(book.slug, it)
            }.maxByOrNull { it.updated }
        }
    }
    // Not remembered, so it is refiltered on every recomposition, including each tab switch. A
    // book without a stored entry is judged by a `ShelfEntry` built from its slug alone.
    val shelf = repo.allBooks.filter { book ->
        val entry = entries[book.slug] ?: ShelfEntry(book.slug)
        // A book marked read or completed leaves "reading" even if it still has a position, so it
        // is listed under "read" and not under both.
        when (tab) {
            "favorites" -> entry.favorite
            "queue" -> entry.queued
            "read" -> entry.read || book.slug in completed
            else -> positions[book.slug] != null && !entry.read && book.slug !in completed
        }
    }.sortedByDescending {
        // Books with no position or entry sort as 0 and go last. For example, positions updated at
        // 500 and 300 plus a book without one give the order 500, 300, then that book.
        if (tab == "reading") positions[it.slug]?.updated ?: 0L else entries[it.slug]?.updated ?: 0L
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
    ) {
        // The back button, title, chips and count form one list item, so they scroll away with the
        // books.
        item {
            IconButton(onBack) { BackIcon() }
            Text("Моя библиотека", style = MaterialTheme.typography.headlineMedium)
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                listOf(
                    "reading" to "Читаю",
                    "favorites" to "Избранное",
                    "queue" to "Хочу прочитать",
                    "read" to "Прочитано",
                ).forEach { (key, label) ->
                    FilterChip(tab == key, { tab = key }, { Text(label) })
                }
            }
            Text(CatalogFilters.countLabel(shelf.size), style = MaterialTheme.typography.bodySmall)
            if (tab == "read") Text(
                "Завершённые в читалке и отмеченные вами произведения. Отметка не добавляет время в статистику.",
                Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The empty-state hint is chosen by tab, and "reading" gets the final fallback text.
        if (shelf.isEmpty()) item {
            Text(
                if (tab == "queue") "Добавьте книги в «Хочу прочитать» — здесь соберутся будущие встречи с литературой." else if (tab == "read") "Здесь появятся завершённые произведения. Прочитанную раньше книгу можно отметить в карточке." else if (tab == "favorites") "Сохраните понравившееся произведение в избранное в его карточке." else "Начните читать книгу из каталога. Место чтения сохранится на этом телефоне.",
                Modifier.padding(vertical = 24.dp),
            )
        }
        // Items are keyed by slug so rows keep their state when a tab switch or re-sort changes
        // their order.
        items(shelf.size, key = { shelf[it].slug }) { index ->
            ShelfItemContent(shelf, repo, onBook, positions, entries, completed, index)
        }
    }
}

@Composable
fun DownloadsScreen(
    repo: BookRepository,
    revision: Int,
    active: String?,
    percent: Int,
    errors: Map<String, String>,
    onBack: () -> Unit,
    onBook: (String) -> Unit,
    onDownload: (String) -> Unit,
    onCancel: () -> Unit,
    onRemoved: () -> Unit,
    onError: (String) -> Unit,
) {
    // Each increment changes a `produceState` key below and triggers a fresh `downloadInfos` load.
    val refresh = remember { mutableIntStateOf(0) }
    val selected = remember { mutableStateOf<Book?>(null) }
    val downloading = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The load reruns when `revision`, `refresh` or `active` changes. Until the first load ends,
    // `info` is empty, so the list briefly shows the empty hint.
    val infoState = produceState(emptyMap<String, DownloadInfo>(), revision, refresh.intValue, active) {
        value = withContext(Dispatchers.IO) { downloadInfos(repo) }
    }
    val info by infoState
    // A book is listed only if it has an info entry and either stored bytes, a bundled text, the
    // running download or a recorded error. This keeps a failed or running download visible before
    // any bytes exist.
    val books = repo.allBooks.filter { book ->
        val item = info[book.slug]
        item != null && (item.bytes > 0L || item.bundled || book.slug == active || book.slug in errors)
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
    ) {
        item {
            IconButton(onBack) { BackIcon() }
            Text("Загрузки", style = MaterialTheme.typography.headlineMedium)
            Text(
                "Оригиналы для чтения без интернета",
                Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Sums the bytes of every info entry, not just the listed books.
            Text(
                "Сохранённые файлы: ${storageSize(info.values.sumOf { it.bytes })}. Встроенный текст не занимает дополнительное место.",
                Modifier.padding(top = 8.dp, bottom = 14.dp),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Альтернативы сохраняют уже полученные сцены. Это не означает, что всё прохождение доступно без сети.",
                Modifier.padding(bottom = 20.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (books.isEmpty()) item {
            Text(
                "Откройте карточку произведения и выберите «Скачать для чтения без интернета».",
                Modifier.padding(vertical = 24.dp),
            )
        }
        // The row helper receives the shared `selected` and `downloading` states, so a row can
        // open the dialog below and show a removal in progress.
        val item = DownloadsItemContent(books, infoState, onBook, active, percent, errors, onCancel, onDownload, downloading, selected)
        items(books.size, key = { books[it].slug }) { index ->
            with(item) { Item(index) }
        }
    }
    // The dialog shows while `selected` holds a book; dismissing it or pressing either button sets
    // it back to null.
    selected.value?.let { book ->
        AlertDialog(
            onDismissRequest = { selected.value = null },
            confirmButton = {
                TextButton({
                    // The dialog closes and `downloading` is set before the coroutine starts, so
                    // the item updates at once; `removeDownload` clears it when done.
                    selected.value = null
                    downloading.value = book.slug
                    scope.launch {
                        // Bumping `refresh` changes a `produceState` key and forces `info` to reload.
                        removeDownload(repo, book, onRemoved, refresh, onError, downloading)
                    }
                }) { ConfirmLabel() }
            },
            dismissButton = { TextButton({ selected.value = null }) { CancelLabel() } },
            title = { DialogTitle() },
            text = {
                Text(
                    "«${book.title}». Место чтения, закладки, цитаты и статистика сохранятся. Для повторного чтения скачанного текста понадобится интернет.",
                )
            },
        )
    }
}

// The labels of ComposableSingletonsLibraryScreens.kt (its casts to Function3 fail on this runtime).
@Composable
internal fun BackIcon() = Icon(Icons.Default.ArrowBack, contentDescription = "Назад")

@Composable
private fun ConfirmLabel() = Text("Удалить загрузку")

@Composable
private fun CancelLabel() = Text("Оставить")

@Composable
private fun DialogTitle() = Text("Удалить загрузку?")

/**
 * Uses 1024-based units with integer division below a megabyte, so 1536 gives "1 КБ". Larger sizes
 * get one decimal in the Russian locale, so 5 242 880 gives "5,0 МБ" with a comma separator.
 */
internal fun storageSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes Б"
    bytes < 1024 * 1024 -> "${bytes / 1024} КБ"
    else -> "%.1f МБ".format(Locale.forLanguageTag("ru"), bytes / 1024.0 / 1024.0)
}
