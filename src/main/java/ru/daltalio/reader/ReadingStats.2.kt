package ru.daltalio.reader

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun readingDuration(millis: Long): String {
    // Negative input throws. Seconds are truncated, not rounded. For example, 3_900_000 ms is 65
    // min, giving "1 ч 5 мин", and 7_200_000 ms gives "2 ч" with no minute part.
    require(millis >= 0)
    // Zero and sub-minute times get distinct texts, so anything under 60 s never shows "0 мин".
    if (millis == 0L) return "0 мин"
    if (millis < 60_000) return "меньше минуты"
    val totalMinutes = millis / 60_000
    val hours = totalMinutes / 60
    if (hours == 0L) return "$totalMinutes мин"
    val minutes = totalMinutes % 60
    val minutePart = if (minutes == 0L) "" else " $minutes мин"
    return "$hours ч$minutePart"
}

@Composable
internal fun ProgressScreen(
    repo: BookRepository,
    stats: ReadingStats,
    onBack: () -> Unit,
    onBook: (String) -> Unit,
    personal: PersonalLibraryStore? = null,
) {
    // A null store gives an empty set. The set is rebuilt only when a different `personal`
    // instance is passed, not on every recomposition.
    val manualRead = remember(personal) { personal?.entries()?.filter { it.read }?.map { it.slug }?.toSet().orEmpty() }
    // Both states are keyed to `stats`, so a new instance resets the summary and the failure flag
    // before the effect reloads.
    var runSummary by remember(stats) { mutableStateOf<ReadingStatsSummary?>(null) }
    var loadFailed by remember(stats) { mutableStateOf(false) }
    // Any exception from `loadSummary` leaves `runSummary` null and sets `loadFailed`, which
    // switches the placeholder to the error text.
    LaunchedEffect(stats) {
        runCatching { withContext(Dispatchers.IO) { loadSummary(stats) } }
            .onSuccess { runSummary = it }
            .onFailure { loadFailed = true }
    }
    // The formatter is created once per composition and shared by every row.
    val dateFormat = remember { SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("ru")) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
    ) {
        item {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
            Text("Мой прогресс", style = MaterialTheme.typography.headlineLarge)
            Text(
                "История чтения на этом устройстве",
                Modifier.padding(top = 10.dp, bottom = 28.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        val summary = runSummary
        if (summary == null) {
            item {
                Text(
                    if (loadFailed) {
                        "Не удалось открыть статистику. Сохранённые места чтения остаются в библиотеке."
                    } else {
                        "Открываем историю чтения…"
                    }
                )
            }
        } else {
            // Finished books are shown newest completion first. Books still being read keep the
            // summary's order.
            val finished = summary.books.filter { it.completedAt != null }.sortedByDescending { it.completedAt }
            val reading = summary.books.filter { it.completedAt == null }
            item {
                Text("Время в читалке", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                Text(
                    readingDuration(summary.activeMillis),
                    Modifier.padding(top = 8.dp, bottom = 20.dp),
                    style = MaterialTheme.typography.headlineMedium,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f)) {
                        // A union of slugs, so a book both completed and manually marked counts
                        // once. For example, finished {a, b} and manual {b, c} give 3.
                        Text(
                            (finished.map { it.slug }.toSet() + manualRead).size.toString(),
                            style = MaterialTheme.typography.headlineMedium,
                        )
                        Text("Произведений завершено", style = MaterialTheme.typography.bodySmall)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(summary.startedWorks.toString(), style = MaterialTheme.typography.headlineMedium)
                        Text("Произведений открыто", style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The line about runs and endings is hidden until at least one run is complete.
                if (summary.completedRuns > 0) {
                    Text(
                        "Завершённых прохождений: ${summary.completedRuns} · достигнуто финалов: ${summary.endingsReached}",
                        modifier = Modifier.padding(top = 18.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                HorizontalDivider(Modifier.padding(vertical = 24.dp))
                Text(
                    "Учитывается время, пока страница книги видна на экране. Завершение отмечается на последней странице или при достижении финала.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Учёт начат ${dateFormat.format(Date(summary.recordingStartedAt))}. Время прежних чтений не добавляется.",
                    Modifier.padding(top = 8.dp, bottom = 24.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This shows even when manual marks are listed below, because it checks only the
            // recorded history.
            if (summary.books.isEmpty()) item { Text("История появится после первого открытия книги.") }
            if (finished.isNotEmpty()) {
                item { Text("Завершено", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
                // Keys are prefixed per section so the same slug can never produce duplicate keys
                // across sections in the `LazyColumn`.
                items(finished, key = { "finished:${it.slug}" }) { stat ->
                    ProgressBookRow(stat, repo, dateFormat, onBook)
                }
            }
            // Only catalog books get a row here, and books already listed under finished are
            // skipped so none appears twice. A manual mark whose slug is not in `repo.allBooks`
            // still counts in the header total but has no row.
            val manualOnly = repo.allBooks.filter { it.slug in manualRead && finished.none { completed -> completed.slug == it.slug } }
            if (manualOnly.isNotEmpty()) {
                item { Text("Прочитано: ручная отметка", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
                items(manualOnly, key = { "manual:${it.slug}" }) { book ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onBook(book.slug) }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Cover(book, repo, Modifier.width(48.dp).height(70.dp))
                        Column(Modifier.weight(1f).padding(start = 16.dp)) {
                            Text(book.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            Text("Отмечено прочитанным на этом устройстве", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    HorizontalDivider()
                }
            }
            if (reading.isNotEmpty()) {
                item { Text("Сейчас в чтении", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
                items(reading, key = { "reading:${it.slug}" }) { stat ->
                    ProgressBookRow(stat, repo, dateFormat, onBook)
                }
            }
        }
    }
}

@Composable
private fun ProgressBookRow(entry: BookReadingStat, repo: BookRepository, date: SimpleDateFormat, onBook: (String) -> Unit) {
    // The stat's book may be missing from the catalog. In that case the row has no cover, is not
    // clickable, shows a placeholder title and puts the slug in the author line.
    val book = repo.allBooks.firstOrNull { it.slug == entry.slug }
    // An empty list joins to "", which hides the details line.
    val details = buildList {
        if (entry.originalCompleted) add("Оригинал завершён")
        if (entry.completedRuns > 0) add("Прохождений: ${entry.completedRuns}")
        if (entry.endingsReached > 0) add("Финалов: ${entry.endingsReached}")
    }.joinToString(" · ")
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = book != null) { onBook(entry.slug) }
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (book != null) {
            Cover(book, repo, Modifier.width(48.dp).height(70.dp))
        }
        Column(Modifier.weight(1f).padding(start = if (book != null) 16.dp else 0.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(book?.title ?: "Произведение вне каталога", style = MaterialTheme.typography.titleLarge)
            Text(book?.author ?: entry.slug, style = MaterialTheme.typography.bodySmall)
            if (details.isNotBlank()) {
                Text(details, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
            // Zero time shows a separate text instead of readingDuration's "0 мин".
            Text(
                if (entry.activeMillis > 0) "Время в читалке: ${readingDuration(entry.activeMillis)}" else "Время не измерено",
                style = MaterialTheme.typography.bodySmall,
            )
            // A local copy is needed so the nullable property can be smart-cast.
            val completedAt = entry.completedAt
            val dateText = if (completedAt != null) {
                "Завершено ${date.format(Date(completedAt))}"
            } else {
                "Последнее чтение: ${date.format(Date(entry.lastReadAt))}"
            }
            Text(dateText, style = MaterialTheme.typography.bodySmall)
        }
    }
    HorizontalDivider()
}
