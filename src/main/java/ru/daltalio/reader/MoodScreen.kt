/*
 * Builds a Compose screen that suggests books for a chosen mood, narrowed by optional form,
 * literature, reading-time and difficulty conditions. All choices live in saveable state, so they
 * survive configuration changes. On each recomposition that state becomes a MoodFilter, which
 * feeds two queries: a full count of matching works, and the shorter list actually shown. The
 * limit counter grows with each "show more" press, and every change to the mood or to a condition
 * sets it back to zero. Book taps are passed up through onBook with a canonical id, and the back
 * arrow calls onBack.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The intent and filter defaults set here must match those in reset(), which restores everything
 * except the intent and the panel visibility.
 */
@Composable
fun MoodScreen(repo: BookRepository, moods: MoodRepository, onBack: () -> Unit, onBook: (String) -> Unit) {
    var intentId by rememberSaveable { mutableStateOf("smile") }
    var genre by rememberSaveable { mutableStateOf("all") }
    var literature by rememberSaveable { mutableStateOf("all") }
    var minutes by rememberSaveable { mutableIntStateOf(0) }
    var noHeavy by rememberSaveable { mutableStateOf(true) }
    var lightOnly by rememberSaveable { mutableStateOf(false) }
    var limit by rememberSaveable { mutableIntStateOf(0) }
    var showFilters by rememberSaveable { mutableStateOf(false) }
    var showIntents by rememberSaveable { mutableStateOf(true) }

    // Clears the conditions and paging but keeps intentId, showFilters and showIntents, so the
    // chosen mood and the open panels stay as they are.
    fun reset() { genre = "all"; literature = "all"; minutes = 0; noHeavy = true; lightOnly = false; limit = 0 }

    // first throws if no intent has this id, so the "smile" default and any saved intentId must be
    // present in MoodRepository.intents.
    val intent = MoodRepository.intents.first { it.id == intentId }
    // A minutes value of 0 means no time limit and becomes null, while 15 is passed through as 15.
    val filter = MoodFilter(genre, literature, minutes.takeIf { it > 0 }, noHeavy, lightOnly)
    // Counts distinct canonical ids, so several matching slugs that share one canonical value
    // count once; a book without a manifest is checked with a null edition.
    val allRecommendations = repo.allBooks.filter { moods.matches(it, intentId, filter, repo.manifest(it.slug)?.edition) }.map { moods.canonical(it.slug) }.distinct()
    // The same intent and filter as the count above, but the shown list also depends on limit; the
    // lambda looks up the edition by slug.
    val recommendations = moods.recommendations(repo.allBooks, intentId, filter, limit, { repo.manifest(it)?.edition })

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Header block, which holds the back button, the title, the prompt and, while the mood
        // list is collapsed, the current mood with a way to reopen the list.
        item {
            Column(Modifier.padding(horizontal = 20.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The minimum size keeps the back button at a 48dp touch target even though
                    // the icon itself is smaller.
                    IconButton(onClick = onBack, modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp)) { Icon(Icons.Filled.ArrowBack, contentDescription = "Назад") }
                    // Marked as a heading so screen readers can jump to it.
                    Text("Созвучно вам", Modifier.weight(1f).semantics { heading() }, style = MaterialTheme.typography.headlineSmall)
                }
                Text("Что хочется почитать сегодня?", Modifier.padding(top = 12.dp, bottom = 6.dp), style = MaterialTheme.typography.titleLarge)
                Text("Выберите, что вам сейчас ближе. Подбор касается оригиналов произведений.", style = MaterialTheme.typography.bodyMedium)
                if (!showIntents) {
                    Text(intent.title, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = { showIntents = true }, modifier = Modifier.heightIn(min = 48.dp)) { Text("Изменить настроение") }
                }
            }
        }

        // Passing an empty list hides the moods without removing the item slot. Ids serve as keys,
        // so they must be unique. Picking a mood restarts paging and collapses the list.
        items(if (showIntents) MoodRepository.intents else emptyList(), key = { it.id }) { item ->
            TextButton(
                onClick = { intentId = item.id; limit = 0; showIntents = false },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).heightIn(min = 48.dp),
            ) { Text(if (intentId == item.id) "${item.title}: выбрано" else item.title) }
        }

        item {
            Column(Modifier.padding(horizontal = 20.dp)) {
                // Toggles the panel of conditions; the conditions still apply while the panel is
                // collapsed.
                TextButton(onClick = { showFilters = !showFilters }, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text(if (showFilters) "Свернуть условия подбора" else "Уточнить подбор: время и форма")
                }
                if (showFilters) {
                    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface) {
                        Column(Modifier.padding(14.dp)) {
                            Text("Форма произведения", style = MaterialTheme.typography.labelLarge)
                            // Every condition change resets limit to 0, so the shown list starts
                            // again from the first page for the new filter.
                            MoodChoices(listOf("all" to "Любая", "poetry" to "Поэзия", "prose" to "Проза", "drama" to "Пьесы"), genre) { genre = it; limit = 0 }
                            Text("Литература", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.labelLarge)
                            MoodChoices(listOf("all" to "Любая", "russian_classics" to "Русская", "foreign_classics" to "Зарубежная"), literature) { literature = it; limit = 0 }
                            Text("Время на чтение", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.labelLarge)
                            // Chip ids are strings, so minutes goes through toString to pick the
                            // selected chip and toInt on a click; for example, "15" becomes 15.
                            MoodChoices(listOf("0" to "Без ограничения", "5" to "До 5 минут", "15" to "До 15 минут", "60" to "До часа"), minutes.toString()) { minutes = it.toInt(); limit = 0 }
                            Text("Время приблизительное: оценка по объёму опубликованного текста, с запасом для неспешного чтения.", style = MaterialTheme.typography.bodySmall)
                            Row(Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) { Text("Без тяжёлых переживаний", Modifier.weight(1f)); Switch(noHeavy, { noHeavy = it; limit = 0 }) }
                            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) { Text("Только несложное чтение", Modifier.weight(1f)); Switch(lightOnly, { lightOnly = it; limit = 0 }) }
                            TextButton(onClick = ::reset) { Text("Сбросить условия") }
                        }
                    }
                }

                // The count below comes from the full match list, not the paged one.
                Text(intent.title, Modifier.padding(top = 20.dp, bottom = 8.dp).semantics { heading() }, style = MaterialTheme.typography.titleLarge)
                Text(
                    if (allRecommendations.isNotEmpty()) "Подходящих произведений: ${allRecommendations.size}" else "Нет произведений с таким сочетанием условий",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shown when the paged list has no entries; the reset button restores the default
                // conditions but keeps the current mood.
                if (recommendations.isEmpty()) {
                    Text("Попробуйте другую форму, снимите ограничение времени или выберите другое настроение.", Modifier.padding(top = 10.dp))
                    TextButton(onClick = ::reset) { Text("Вернуть популярный подбор") }
                }
            }
        }

        // Lazy keys must be unique, so recommendations must never repeat a canonical value. Under
        // the book row: why it fits the mood and, for the measured edition, the reading time.
        items(recommendations, key = { it.metadata.canonical }) { item ->
            Column(Modifier.padding(horizontal = 20.dp)) {
                // The canonical id, not item.book's own slug, is passed up to onBook.
                BookRow(item.book, repo, onClick = { onBook(item.metadata.canonical) })
                Text(item.metadata.explanation, style = MaterialTheme.typography.bodyMedium)
                // A null duration leaves out the reading-time line.
                item.duration?.let { Text(it.label, style = MaterialTheme.typography.bodySmall) }
            }
        }

        item {
            Column(Modifier.padding(horizontal = 20.dp)) {
            // The button shows only while the full count is larger than the shown list. With 12
            // matches and 5 shown it appears, and each press increments limit until the shown list
            // catches up.
            if (allRecommendations.size > recommendations.size) OutlinedButton({ limit += 1 }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Показать ещё варианты") }
            Surface(Modifier.padding(top = 16.dp), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface) {
                // The coverage figure is computed over all books, regardless of the current mood
                // or conditions.
                Text("Подбор — редакционный ориентир, а не оценка качества книги. Сейчас размечено ${moods.coverage(repo.allBooks)} оригинальных произведений. Для остальных настроение пока не определено; они доступны в каталоге.", Modifier.padding(14.dp), style = MaterialTheme.typography.bodySmall)
            }
            }
        }
    }
}



/**
 * A horizontal row of single-choice chips, where each pair is an id and a label. A chip is marked
 * as selected when its id equals selected. Ids are used as lazy keys and must therefore be unique.
 */
@Composable
private fun MoodChoices(values: List<Pair<String, String>>, selected: String, onSelected: (String) -> Unit) {
    LazyRow(
        Modifier.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(values, key = { it.first }) { (id, title) ->
            FilterChip(
                selected = selected == id,
                onClick = { onSelected(id) },
                label = { Text(title) },
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}
