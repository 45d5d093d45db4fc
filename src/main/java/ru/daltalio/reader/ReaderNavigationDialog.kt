package ru.daltalio.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ReaderNavigationDialog(
    manifest: OriginalManifest,
    current: ReadingPosition,
    repo: BookRepository,
    onNavigate: (ReaderDestination, String?, Boolean) -> Unit,
    onClose: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // A fragment id that is not a number maps to index -1. getOrNull then returns null, and the
    // percent is computed from the offset alone, with a start of 0.
    val fragmentNumber = current.fragment.toIntOrNull()
    val fragment = manifest.fragments.getOrNull(fragmentNumber ?: -1)
    val currentPercent = ReaderNavigation.percent(
        manifest,
        (fragment?.start ?: 0) + current.offset
    )

    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // The computed percent only seeds the field on first composition. After that, the saved text
    // wins, even across recreation.
    var percentInput by rememberSaveable { mutableStateOf(currentPercent.toString()) }
    var query by rememberSaveable { mutableStateOf("") }
    // These are plain remember, not saveable. Results, contents and the running job are lost when
    // the activity is recreated.
    var searchResults by remember { mutableStateOf<ReaderSearchResults?>(null) }
    var searchedQuery by remember { mutableStateOf("") }
    var tableOfContents by remember { mutableStateOf<List<ReaderSection>?>(null) }
    var activeJob by remember { mutableStateOf<Job?>(null) }
    var busy by remember { mutableStateOf(false) }
    var progress by remember { mutableIntStateOf(0) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var navigating by remember { mutableStateOf(false) }
    // Bumped on every cancellation so that a task finishing late no longer
    // touches the busy, navigating and error state.
    var resultGeneration by remember { mutableIntStateOf(0) }

    fun stopActiveTask() {
        // The generation is bumped before cancelling so that the cancelled job's catch and finally
        // blocks see a stale number. Without this, they would overwrite busy, navigating or
        // errorText that belong to the task started next.
        resultGeneration += 1
        activeJob?.cancel()
        activeJob = null
        busy = false
        navigating = false
        errorText = null
    }

    // Cancel any running task when the dialog leaves the composition.
    DisposableEffect(Unit) {
        // Only cancels. The generation is not bumped because the dialog's state is being discarded
        // anyway.
        onDispose {
            activeJob?.cancel()
            activeJob = null
        }
    }

    fun closeDialog() {
        stopActiveTask()
        focus.clearFocus()
        keyboard?.hide()
        onClose()
    }

    suspend fun report(done: Int, total: Int) {
        // The callback is invoked from the IO dispatcher, but progress is Compose state, so it is
        // written on the main thread.
        withContext(Dispatchers.Main) {
            // Integer percent, truncated. For example, 45 of 180 gives 25, and 37 of 120 gives 30.
            // A zero total yields 0 instead of dividing by zero.
            progress = if (total == 0) 0 else done * 100 / total
        }
    }

    fun finish(destination: ReaderDestination, alignWord: Boolean = false) {
        focus.clearFocus()
        keyboard?.hide()
        // This must run before busy and navigating are set, because stopActiveTask resets both to
        // false.
        stopActiveTask()
        busy = true
        navigating = true

        // Captured after stopActiveTask has bumped the counter. The job compares against it to
        // know whether it is still the current task.
        val generation = resultGeneration
        val job = scope.launch {
            try {
                // Load the destination text off the main thread.
                val loadedText = withContext(Dispatchers.IO) {
                    manifest.loadDestinationText(repo, destination)
                }
                // Stopping after the text has loaded must not move the reader, so cancellation is
                // checked again before calling onNavigate.
                ensureActive()
                onNavigate(destination, loadedText, alignWord)
                onClose()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (generation == resultGeneration) {
                    errorText = "Не удалось открыть выбранное место. Подключитесь к интернету или скачайте книгу целиком и повторите."
                }
            } finally {
                // A superseded job must not clear busy, because by now it belongs to the newer
                // task.
                if (generation == resultGeneration) {
                    busy = false
                    navigating = false
                }
            }
        }
        activeJob = job
    }

    fun startSearch() {
        val normalizedQuery = query.trim()
        // The trimmed query must be 2 to 120 characters long. Anything else is ignored without
        // starting a task.
        if (normalizedQuery.length !in 2..120) return

        focus.clearFocus()
        keyboard?.hide()
        stopActiveTask()
        busy = true
        progress = 0
        searchResults = null
        searchedQuery = normalizedQuery

        val generation = resultGeneration
        val job = scope.launch {
            try {
                val results = withContext(Dispatchers.IO) {
                    manifest.searchBook(
                        query = normalizedQuery,
                        repo = repo,
                        onProgress = { checked, total -> report(checked, total) }
                    )
                }
                // Not guarded by the generation check. It relies on the job having been cancelled
                // when superseded.
                searchResults = results
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (generation == resultGeneration) {
                    errorText = "Не удалось проверить всю книгу. Подключитесь к интернету или скачайте её целиком и повторите поиск."
                }
            } finally {
                if (generation == resultGeneration) busy = false
            }
        }
        activeJob = job
    }

    fun buildTableOfContents() {
        stopActiveTask()
        busy = true
        progress = 0

        val generation = resultGeneration
        val job = scope.launch {
            try {
                val sections = withContext(Dispatchers.IO) {
                    manifest.buildContents(repo) { checked, total -> report(checked, total) }
                }
                tableOfContents = sections
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (generation == resultGeneration) errorText = "Не удалось составить оглавление. Подключитесь к интернету или скачайте книгу целиком и повторите."
            } finally {
                if (generation == resultGeneration) busy = false
            }
        }
        activeJob = job
    }

    AlertDialog(
        onDismissRequest = { closeDialog() },
        dismissButton = {
            TextButton(onClick = { closeDialog() }) {
                Text("Отмена")
            }
        },
        confirmButton = {
            if (selectedTab == 0) {
                TextButton(
                    onClick = {
                        finish(ReaderNavigation.atPercent(manifest, percentInput.toInt()), alignWord = true)
                    },
                    enabled = !busy && percentInput.toIntOrNull()?.let { it in 0..100 } == true
                ) {
                    Text("Перейти")
                }
            }
        },
        title = { Text("Книга") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each index matches the selectedTab branches below. The confirm button exists
                    // only for index 0.
                    listOf("Процент", "Оглавление", "Поиск").forEachIndexed { index, label ->
                        FilterChip(
                            selected = selectedTab == index,
                            onClick = {
                                focus.clearFocus()
                                keyboard?.hide()
                                // Switching tabs must cancel any work started by another tab.
                                stopActiveTask()
                                selectedTab = index
                            },
                            label = { Text(label) },
                            modifier = Modifier.heightIn(min = 48.dp)
                        )
                    }
                }

                Text(
                    text = "Место чтения изменится только после выбора и перехода.",
                    style = MaterialTheme.typography.bodySmall
                )

                when (selectedTab) {
                    0 -> {
                        Text(
                            text = "Введите, какую часть книги открыть. 0% — начало, 100% — последняя страница."
                        )
                        OutlinedTextField(
                            value = percentInput,
                            onValueChange = { typed ->
                                if (typed.length <= 3 && typed.all(Char::isDigit)) percentInput = typed
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                            label = { Text("Процент") },
                            suffix = { Text("%") },
                            isError = percentInput.isNotEmpty() && percentInput.toIntOrNull()?.let { it in 0..100 } != true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true
                        )
                        // An empty or out-of-range field is shown clamped, with empty as 0. With
                        // 99 steps, the slider stops only at whole percents, 0 through 100, and
                        // moving it overwrites the typed text.
                        Slider(
                            value = (percentInput.toIntOrNull() ?: 0).coerceIn(0, 100).toFloat(),
                            onValueChange = { percentInput = it.roundToInt().toString() },
                            enabled = !busy,
                            valueRange = 0f..100f,
                            steps = 99
                        )
                    }

                    1 -> {
                        Text(
                            text = "Покажем названия разделов, которые есть в тексте этой редакции.",
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Hidden while any task runs or once contents exist. After a failed build,
                        // the contents stay null, so the button returns.
                        if (tableOfContents == null && !busy) {
                            OutlinedButton(
                                onClick = { buildTableOfContents() },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = true
                            ) { Text("Составить оглавление") }
                        }
                        tableOfContents?.let { sections ->
                            if (sections.isEmpty()) {
                                Text("В этой редакции нет явных заголовков разделов. Можно перейти по проценту или найти нужные слова.")
                            } else {
                                LazyColumn(
                                    modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    items(sections) { section ->
                                        OutlinedButton(
                                            onClick = { finish(section.destination) },
                                            enabled = !busy,
                                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                        ) {
                                            Text(
                                                text = section.title,
                                                modifier = Modifier.fillMaxWidth(),
                                                maxLines = 2,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    2 -> {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it.take(120) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                            label = { Text("Слова для поиска") },
                            singleLine = true
                        )
                        // The search button is hidden while a task runs. It stays disabled until
                        // the trimmed query has at least 2 characters.
                        if (!busy) {
                            OutlinedButton(
                                onClick = { startSearch() },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = query.trim().length >= 2
                            ) { Text("Искать во всей книге") }
                        }
                        searchResults?.let { results ->
                            val resultText = when {
                                // An empty hit list takes priority. Otherwise, limited means only
                                // the first hits were returned.
                                results.hits.isEmpty() -> "По запросу «$searchedQuery» ничего не найдено."
                                !results.limited -> "Найдено: ${results.hits.size}"
                                else -> "Первые ${results.hits.size} совпадений. Для более точного поиска уточните фразу."
                            }
                            Text(text = resultText, style = MaterialTheme.typography.bodySmall)
                            LazyColumn(
                                modifier = Modifier.fillMaxWidth().heightIn(max = 250.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                items(results.hits) { hit ->
                                    OutlinedButton(
                                        onClick = { finish(hit.destination) },
                                        enabled = !busy,
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                    ) {
                                        Text(
                                            text = "${hit.percent}%  ${hit.text}",
                                            modifier = Modifier.fillMaxWidth(),
                                            maxLines = 3,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Shown only on the contents and search tabs, and only until either result exists.
                if (selectedTab != 0 && searchResults == null && tableOfContents == null && !busy) {
                    Text(
                        text = "Для поиска и оглавления нужен полный текст. Загруженные книги доступны без интернета; недостающий текст будет загружен.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                if (busy) {
                    // A navigation has no measurable progress, so it shows a message instead of
                    // the progress bar used by search and contents building.
                    if (navigating) {
                        Text("Открываем выбранное место…", style = MaterialTheme.typography.bodySmall)
                    } else {
                        // Maps 0..100 onto the indicator's 0..1 range.
                        LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
                        Text("Проверено $progress% книги", style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = { stopActiveTask() }) { Text("Остановить") }
                }

                errorText?.let { text ->
                    Text(
                        text = text,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}
