/*
 * Three Compose dialogs for a book reader: a list of saved runs with an ending count, a list of
 * online runs, and a confirmation before starting over. Both lists read their runs from
 * ReadingStore each time they compose and pass the chosen ReadingPosition to onOpen, leaving
 * navigation and closing to the caller. The offline list checks each saved edition against the
 * loaded StoryWorld version and turns scene ids into readable titles through the private
 * sceneTitle helper.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lists every run stored for slug. A run whose position run id equals currentRun is marked as
 * open; with the default null, a run is marked only if its run id is also null.
 */
@Composable
fun RunHistoryDialog(
    slug: String,
    world: StoryWorld,
    store: ReadingStore,
    currentRun: String? = null,
    onOpen: (ReadingPosition) -> Unit,
    onClose: () -> Unit,
) {
    val runs = store.runs(slug)
    // Counts distinct ending ids only among runs saved for this world version, so two runs
    // reaching the same finale count once: endings A, A, B and one null give 2.
    val endings = runs.filter { it.position.edition == world.version }
        .mapNotNull { it.ending }.distinct().size
    // Scenes that end the story: marked terminal or offering no actions.
    val terminal = world.scenes.count { it.terminal || it.actions.isEmpty() }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Закрыть") } },
        title = { Text("Мои прохождения") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The two numbers come from different sources: recorded ending ids on one side,
                // and scenes flagged terminal or without actions on the other.
                Text(
                    "Достигнуто финалов: $endings из $terminal",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "Каждое прохождение хранит своё место и выборы. Новое можно начать с начала книги.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // With no runs, forEach below draws nothing, so this line is the only content
                // after the two header texts.
                if (runs.isEmpty()) Text("Вы ещё не начинали прохождения.")
                runs.forEach { r ->
                    val p = r.position
                    // Runs from another edition stay listed but their button is disabled, and
                    // their scene ids are never looked up in this world.
                    val compatible = p.edition == world.version
                    OutlinedButton(
                        onClick = { onOpen(p) },
                        Modifier.fillMaxWidth(),
                        enabled = compatible,
                        contentPadding = PaddingValues(14.dp),
                    ) {
                        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The marker is appended only to the run matching currentRun.
                            Text(r.name + if (p.run == currentRun) " · открыто" else "")
                            Text(
                                when {
                                    // Incompatibility is checked first, so a finished run from
                                    // another edition shows the version notice rather than a
                                    // finale title.
                                    !compatible -> "Сохранено для другой версии истории"
                                    // sceneTitle strips a trailing part suffix, so "Лес · часть 2"
                                    // becomes "Лес", and it falls back to "Сохранённое место" when
                                    // no scene has that id.
                                    r.ending != null -> "Финал: ${sceneTitle(world, r.ending)}"
                                    else -> "Место: ${sceneTitle(world, p.fragment)}"
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // p.updated is read as milliseconds since the epoch and shown in the
                            // device time zone as day.month.year hour:minute; a formatter is built
                            // for each row on every composition.
                            Text(
                                "Последнее чтение: ${
                                    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru"))
                                        .format(Date(p.updated))
                                }",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * The online runs saved for the book, newest first; each opens where it was left.
 */
@Composable
fun OnlineRunHistoryDialog(
    book: Book,
    store: ReadingStore,
    online: OnlineStoryRepository,
    onOpen: (ReadingPosition) -> Unit,
    onClose: () -> Unit,
) {
    // There is no empty-list message here, so with no online runs the dialog shows only its title
    // and the close button.
    val runs = store.onlineRuns(book.slug)
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Закрыть") } },
        title = { Text("Мои онлайн-прохождения") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                runs.forEachIndexed { index, p ->
                    OutlinedButton(
                        onClick = { onOpen(p) },
                        Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(14.dp),
                    ) {
                        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Numbers count down from the list size: with three runs the rows read
                            // 3, 2, 1, so the last row gets number 1. The preview below shows at
                            // most the first 120 characters on up to three lines.
                            Text("Прохождение ${runs.size - index}")
                            // The last scene received on this phone, when it is still saved.
                            online.cached(p)?.let { Text(it.text.take(120), style = MaterialTheme.typography.bodySmall, maxLines = 3) }
                            Text(
                                "Последнее чтение: ${
                                    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru")).format(Date(p.updated))
                                }",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * interactive only switches the wording. The start button calls onConfirm without calling onClose,
 * so the caller must hide the dialog itself after confirming.
 */
@Composable
fun RestartReadingDialog(interactive: Boolean, onConfirm: () -> Unit, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Старт") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Отмена") } },
        title = {
            Text(if (interactive) "Начать новое прохождение?" else "Читать оригинал сначала?")
        },
        text = {
            Text(
                if (interactive)
                    "Начнёте с первой страницы и сможете сделать другие выборы. " +
                        "Прежние прохождения, финалы и закладки останутся в «Моих прохождениях» и «Моих закладках»."
                else
                    "Откроется первая страница. Текущее место сохранится в закладках; прежние закладки останутся.",
            )
        },
    )
}

// Scene title without a trailing "· часть N" suffix.
private fun sceneTitle(world: StoryWorld, id: String): String =
    world.scenes.firstOrNull { it.id == id }?.title
        ?.replace(Regex("""\s*·\s*часть\s+\d+$""", RegexOption.IGNORE_CASE), "")
        ?: "Сохранённое место"
