/*
 * Shows the reader's "go to" dialog, which has three tabs: jump to a percentage of the book, build
 * a table of contents and pick a section, or search the full text and pick a hit. The composable
 * keeps its state in raw MutableState holders and passes them to the top-level helpers, which
 * write to them from outside composition. Every long task goes through cancel first, then marks
 * the dialog busy, records the generation counter and launches a coroutine on the dialog's scope.
 * That coroutine does its loading on Dispatchers.IO and only touches shared state while its
 * generation is still current. Navigation hands the loaded text to onNavigate and then closes the
 * dialog.
 */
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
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
    // A fragment that is not a number gives null, and getOrNull(-1) then also gives null, so the
    // absolute offset falls back to just current.offset. For example, fragment "3" with start
    // 12000 and offset 500 passes 12500 to percent.
    val fragmentNumber = current.fragment.toIntOrNull()
    val fragment = manifest.fragments.getOrNull(fragmentNumber ?: -1)
    val currentPercent = ReaderNavigation.percent(
        manifest,
        (fragment?.start ?: 0) + current.offset
    )

    // Tab indices match the chip order below: 0 is percent, 1 is contents, 2 is search. The tab,
    // the percent text and the query use rememberSaveable, so they survive recreation. Results,
    // contents and the job use plain remember, so they do not.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var percentInput by rememberSaveable { mutableStateOf(currentPercent.toString()) }
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    // Each holder is kept as a MutableState object so the helpers can write it, with a delegated
    // val beside it for reading during composition.
    val searchResultsState = remember { mutableStateOf<ReaderSearchResults?>(null) }
    val searchResults by searchResultsState
    val searchedQueryState = remember { mutableStateOf("") }
    val searchedQuery by searchedQueryState
    val tableOfContentsState = remember { mutableStateOf<List<ReaderSection>?>(null) }
    val tableOfContents by tableOfContentsState
    // Holds at most one task, because every starter calls cancel before storing a new job here.
    val activeJob = remember { mutableStateOf<Job?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val progressState = remember { mutableIntStateOf(0) }
    val progress by progressState
    val errorTextState = remember { mutableStateOf<String?>(null) }
    val errorText by errorTextState
    val navigatingState = remember { mutableStateOf(false) }
    val navigating by navigatingState
    // Bumped on every cancellation so that a task finishing late no longer
    // touches the busy, navigating and error state.
    val resultGeneration = remember { mutableIntStateOf(0) }

    // Cancel any running task when the dialog leaves the composition.
    DisposableEffect(Unit) {
        // This path cancels without bumping the generation, so the job's finally block still runs
        // its state resets.
        onDispose {
            activeJob.value?.cancel()
            activeJob.value = null
        }
    }

    // Built from the same pieces that close takes, and used both for dismissing the dialog from
    // outside and for the Cancel button.
    val closeDialog = ReaderCloseAction(onClose, resultGeneration, activeJob, busyState, navigatingState, errorTextState, focus, keyboard)

    AlertDialog(
        onDismissRequest = closeDialog,
        dismissButton = {
            TextButton(onClick = closeDialog) {
                Text("Отмена")
            }
        },
        confirmButton = {
            if (selectedTab == 0) {
                // Percent jumps pass alignWord = true, while search hits use navigate's default of
                // false. The button is enabled only for whole numbers from 0 to 100, so toInt here
                // only sees such text.
                TextButton(
                    onClick = {
                        navigate(scope, focus, keyboard, resultGeneration, activeJob, busyState, navigatingState, errorTextState, onNavigate, onClose, repo, manifest,
                            ReaderNavigation.atPercent(manifest, percentInput.toInt()), alignWord = true)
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
                    // The index given to forEachIndexed is the value stored in selectedTab, so the
                    // order of this list fixes the tab numbers.
                    listOf("Процент", "Оглавление", "Поиск").forEachIndexed { index, label ->
                        FilterChip(
                            selected = selectedTab == index,
                            onClick = {
                                focus.clearFocus()
                                keyboard?.hide()
                                // Switching tabs must cancel any work started by another tab.
                                cancel(resultGeneration, activeJob, busyState, navigatingState, errorTextState)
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
                        // An empty or invalid input shows the thumb at 0. steps = 99 over 0..100
                        // gives 101 positions, and a drag to 37.4 rounds to 37.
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
                        // The build button shows only while no contents exist and nothing is
                        // running. After a failed build the list stays null, so the button comes
                        // back for a retry.
                        if (tableOfContents == null && !busy) {
                            OutlinedButton(
                                onClick = ReaderMakeContentsAction(scope, resultGeneration, activeJob, busyState, navigatingState, errorTextState, progressState, manifest, repo, tableOfContentsState),
                                modifier = Modifier.fillMaxWidth(),
                                enabled = true
                            ) { Text("Составить оглавление") }
                        }
                        // An empty list means the build succeeded but found no headings, which
                        // differs from null, meaning not built yet.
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
                                            onClick = ReaderNavigateEntryAction(section, scope, focus, keyboard, resultGeneration, activeJob, busyState, navigatingState, errorTextState, onNavigate, onClose, repo, manifest),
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
                            onValueChange = { query = it.take(ReaderNavigation.MAX_QUERY) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                            label = { Text("Слова для поиска") },
                            singleLine = true
                        )
                        // While a task runs, this button is replaced by the stop button further
                        // down. Its enabled rule of at least two trimmed characters matches the
                        // check at the start of find.
                        if (!busy) {
                            OutlinedButton(
                                onClick = ReaderFindAction(scope, queryState, focus, keyboard, resultGeneration, activeJob, busyState, navigatingState, errorTextState, progressState, searchResultsState, searchedQueryState, manifest, repo),
                                modifier = Modifier.fillMaxWidth(),
                                enabled = query.trim().length >= 2
                            ) { Text("Искать во всей книге") }
                        }
                        searchResults?.let { results ->
                            val resultText = when {
                                // searchedQuery is used instead of query, so the message names the
                                // text that was actually searched even if the field was edited
                                // afterwards.
                                results.hits.isEmpty() -> "По запросу «$searchedQuery» ничего не найдено."
                                // limited marks a result list that stopped at a cap. In that case
                                // the count is reported as "first N".
                                !results.limited -> "Найдено: ${results.hits.size}"
                                else -> "Первые ${results.hits.size} совпадений. Для более точного поиска уточните фразу."
                            }
                            Text(text = resultText, style = MaterialTheme.typography.bodySmall)
                            LazyColumn(
                                modifier = Modifier.fillMaxWidth().heightIn(max = 250.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // A content value is built for each row and invoked directly with
                                // the item scope and the row index.
                                items(results.hits.size) { index ->
                                    ReaderNavigationDialogItemContent(
                                        results.hits, focus, keyboard, scope, repo, manifest, onNavigate, onClose,
                                        busyState, resultGeneration, activeJob, navigatingState, errorTextState,
                                    )(this, index)
                                }
                            }
                        }
                    }
                }

                // Shown on the contents and search tabs only before either list exists and while
                // idle, to explain that these features need the full text.
                if (selectedTab != 0 && searchResults == null && tableOfContents == null && !busy) {
                    Text(
                        text = "Для поиска и оглавления нужен полный текст. Загруженные книги доступны без интернета; недостающий текст будет загружен.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                if (busy) {
                    // navigate sets the opening flag and the search and contents builders do not,
                    // so this branch separates opening a place from scanning with progress.
                    if (navigating) {
                        Text("Открываем выбранное место…", style = MaterialTheme.typography.bodySmall)
                    } else {
                        LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
                        Text("Проверено $progress% книги", style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = ReaderCancelAction(resultGeneration, activeJob, busyState, navigatingState, errorTextState)) { Text("Остановить") }
                }

                // The error stays visible until the next cancel clears it. Every task start and
                // every tab switch goes through cancel.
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

/** Cancels the running task and clears the dialog's busy, opening and error state. */
internal fun cancel(generation: MutableIntState, job: MutableState<Job?>, busy: MutableState<Boolean>, opening: MutableState<Boolean>, error: MutableState<String?>) {
    // The counter is bumped before the job is cancelled, so when the cancelled job's finally block
    // runs later it sees a newer generation and leaves the reset state alone.
    generation.intValue += 1
    job.value?.cancel()
    job.value = null
    busy.value = false
    opening.value = false
    error.value = null
}

/**
 * Cancels first, so no running task can flip busy or error after the dialog is gone. It then drops
 * focus and the keyboard before handing control to onClose.
 */
internal fun close(
    onClose: () -> Unit, generation: MutableIntState, job: MutableState<Job?>, busy: MutableState<Boolean>,
    opening: MutableState<Boolean>, error: MutableState<String?>, focus: FocusManager, keyboard: SoftwareKeyboardController?,
) {
    cancel(generation, job, busy, opening, error)
    focus.clearFocus()
    keyboard?.hide()
    onClose()
}

/**
 * Writes the percentage on the main thread, because the caller reports from inside an IO context.
 * Integer division rounds down, so 3 done of 8 gives 37. A total of zero reports 0 instead of
 * dividing by zero.
 */
internal suspend fun report(progress: MutableIntState, done: Int, total: Int) {
    withContext(Dispatchers.Main) {
        progress.intValue = if (total == 0) 0 else done * 100 / total
    }
}

/**
 * Starts loading the text for one destination, shows the "opening" state while it runs, and passes
 * the text to onNavigate before closing. alignWord is forwarded unchanged to onNavigate.
 */
internal fun navigate(
    scope: CoroutineScope, focus: FocusManager, keyboard: SoftwareKeyboardController?, generation: MutableIntState,
    job: MutableState<Job?>, busy: MutableState<Boolean>, opening: MutableState<Boolean>, error: MutableState<String?>,
    onNavigate: (ReaderDestination, String, Boolean) -> Unit, onClose: () -> Unit, repo: BookRepository,
    manifest: OriginalManifest?, destination: ReaderDestination, alignWord: Boolean = false,
) {
    focus.clearFocus()
    keyboard?.hide()
    // This must run before busy and opening are set, because cancel resets both to false.
    cancel(generation, job, busy, opening, error)
    busy.value = true
    opening.value = true

    // Captured after cancel has bumped the counter. The job compares against it to
    // know whether it is still the current task.
    val current = generation.intValue
    // If manifest is null, the !! throws inside the try, so a null manifest ends in the error
    // message rather than a crash.
    val task = scope.launch {
        try {
            // Load the destination text off the main thread.
            val loadedText = withContext(Dispatchers.IO, ReaderNavigationDialogNavigateText(repo, manifest!!, destination))
            // If the task was cancelled while the text was loading, for example by a tab switch,
            // this stops it before onNavigate can move the reader.
            ensureActive()
            onNavigate(destination, loadedText, alignWord)
            // This is onClose itself, not close, so the task does not cancel itself. Its finally
            // block then finds the generation unchanged and clears busy and opening.
            onClose()
        } catch (e: CancellationException) {
            // Rethrowing keeps cancellation from being reported as a load failure, and lets the
            // coroutine finish as cancelled.
            throw e
        } catch (_: Exception) {
            // A failure that belongs to a task already replaced or stopped is dropped, so it
            // cannot show an error over the newer task.
            if (current == generation.intValue) {
                error.value = "Не удалось открыть выбранное место. Подключитесь к интернету или скачайте книгу целиком и повторите."
            }
        } finally {
            if (current == generation.intValue) {
                busy.value = false
                opening.value = false
            }
        }
    }
    // The job is stored so that the next cancel, a tab switch or the dispose effect can stop it.
    job.value = task
}

/**
 * Runs a full-text search for the trimmed query on IO, streaming progress into the progress state,
 * and publishes the hits when done.
 */
internal fun find(
    scope: CoroutineScope, query: MutableState<String>, focus: FocusManager, keyboard: SoftwareKeyboardController?,
    generation: MutableIntState, job: MutableState<Job?>, busy: MutableState<Boolean>, opening: MutableState<Boolean>,
    error: MutableState<String?>, progress: MutableIntState, results: MutableState<ReaderSearchResults?>,
    searchedQuery: MutableState<String>, manifest: OriginalManifest?, repo: BookRepository,
) {
    val normalizedQuery = query.value.trim()
    // Text that is too short after trimming returns without touching any state. For example, "  a
    // " trims to "a", which has length 1.
    if (normalizedQuery.length !in 2..ReaderNavigation.MAX_QUERY) return

    focus.clearFocus()
    keyboard?.hide()
    cancel(generation, job, busy, opening, error)
    busy.value = true
    progress.intValue = 0
    // Old hits are cleared before the new search starts, so the list never mixes two queries while
    // this one runs.
    results.value = null
    searchedQuery.value = normalizedQuery

    val current = generation.intValue
    val task = scope.launch {
        try {
            val found = withContext(Dispatchers.IO) {
                ReaderNavigation.search(manifest!!, normalizedQuery, ReaderNavigationDialogLoadChunk(repo, manifest), ReaderNavigationDialogReport(progress))
            }
            results.value = found
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            if (current == generation.intValue) {
                error.value = "Не удалось проверить всю книгу. Подключитесь к интернету или скачайте её целиком и повторите поиск."
            }
        } finally {
            // Only busy is cleared here, because find never sets the opening flag.
            if (current == generation.intValue) busy.value = false
        }
    }
    job.value = task
}

/**
 * Builds the table of contents on IO, reporting progress. The list is stored only on success, so a
 * failure leaves it null and the build button visible.
 */
internal fun makeContents(
    scope: CoroutineScope, generation: MutableIntState, job: MutableState<Job?>, busy: MutableState<Boolean>,
    opening: MutableState<Boolean>, error: MutableState<String?>, progress: MutableIntState, manifest: OriginalManifest?,
    repo: BookRepository, sections: MutableState<List<ReaderSection>?>,
) {
    // Unlike navigate and find, this path leaves focus and the keyboard as they are.
    cancel(generation, job, busy, opening, error)
    busy.value = true
    progress.intValue = 0

    val current = generation.intValue
    val task = scope.launch {
        try {
            sections.value = withContext(Dispatchers.IO, ReaderNavigationDialogLoadSections(manifest!!, repo, progress))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            if (current == generation.intValue) error.value = "Не удалось составить оглавление. Подключитесь к интернету или скачайте книгу целиком и повторите."
        } finally {
            if (current == generation.intValue) busy.value = false
        }
    }
    job.value = task
}

/**
 * Opens a search hit at its stored destination. alignWord keeps its default of false, unlike the
 * percent jump.
 */
internal fun onItemClick(
    item: ReaderSearchHit, scope: CoroutineScope, focus: FocusManager, keyboard: SoftwareKeyboardController?,
    generation: MutableIntState, job: MutableState<Job?>, busy: MutableState<Boolean>, opening: MutableState<Boolean>,
    error: MutableState<String?>, onNavigate: (ReaderDestination, String, Boolean) -> Unit, onClose: () -> Unit,
    repo: BookRepository, manifest: OriginalManifest?,
) = navigate(scope, focus, keyboard, generation, job, busy, opening, error, onNavigate, onClose, repo, manifest, item.destination)

/**
 * Draws one search hit as its percentage, two spaces and then the excerpt, cut to three lines with
 * an ellipsis.
 */
@Composable
internal fun ReaderNavigationDialogItemLabel(item: ReaderSearchHit) {
    Text(
        text = "${item.percent}%  ${item.excerpt}",
        modifier = Modifier.fillMaxWidth(),
        maxLines = 3,
        overflow = TextOverflow.Ellipsis
    )
}
