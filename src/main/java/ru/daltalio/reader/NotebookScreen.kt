/*
 * Shows the reading notebook of saved quotes and notes, with text search and a per-book filter,
 * and dialogs to replace or delete an entry; a second dialog saves a new quote from a passage
 * selected in a book. NotebookStore is the only source of entries: lists are read again whenever
 * the refresh counter changes, and each successful edit or delete increments it. Note text is
 * written to a draft on every accepted keystroke under a string key, and the draft is removed only
 * after the main save succeeds. Dismissing a dialog never deletes its draft. QuoteSelectionSaver
 * lets a pending position and passage pair survive recreation.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Flattens the pair into a ten-element list in a fixed order, and restore reads it back by the
 * same indices with casts, so both lambdas must change together. A null pair saves as an empty
 * list, and any list whose size is not 10 restores as null; that is how null survives the round
 * trip.
 */
val QuoteSelectionSaver: Saver<Pair<ReadingPosition, SelectedPassage>?, Any> =
    listSaver<Pair<ReadingPosition, SelectedPassage>?, Any?>(
        save = { pair ->
            pair?.let { (position, passage) ->
                listOf(
                    position.slug, position.mode, position.edition, position.run,
                    position.fragment, position.offset, position.updated,
                    passage.start, passage.end, passage.text
                )
            } ?: emptyList()
        },
        restore = { values ->
            if (values.size != 10) null
            else ReadingPosition(
                values[0] as String, values[1] as String, values[2] as String, values[3] as String,
                values[4] as String, values[5] as Int, values[6] as Long
            ) to SelectedPassage(values[7] as Int, values[8] as Int, values[9] as String)
        }
    )

/**
 * The key uses only the position fields and the selection bounds, not offset, updated or the
 * passage text. Selecting the same range in the same fragment again therefore finds the same
 * draft. The newline separator keeps neighbouring fields apart: slug "ab" with mode "c" differs
 * from slug "a" with mode "bc".
 */
fun quoteDraftKey(position: ReadingPosition, selection: SelectedPassage): String {
    val bytes = listOf(
        position.slug, position.mode, position.edition, position.run, position.fragment,
        selection.start.toString(), selection.end.toString()
    ).joinToString("\n").toByteArray()
    // The "quote:" prefix keeps these keys apart from the "entry:" keys that NotebookScreen uses
    // for drafts in the same store.
    return "quote:" + ContentParser.sha256(bytes)
}

@Composable
fun NotebookScreen(store: NotebookStore, onBack: () -> Unit, onOpen: (ReadingPosition) -> Unit, initialSlug: String? = null) {
    var query by rememberSaveable { mutableStateOf("") }
    // Keyed on initialSlug, so opening the screen with a different slug resets the filter, while
    // the value still survives recreation.
    var selectedBook by rememberSaveable(initialSlug) { mutableStateOf(initialSlug) }
    // Used only as a remember key. Incrementing it forces both store.entries calls below to run
    // again after a change.
    var refresh by remember { mutableIntStateOf(0) }
    var bookMenu by remember { mutableStateOf(false) }
    // Only the id is saved. The entry is fetched from the store on every composition, so if it no
    // longer exists, editing is null and no dialog is shown.
    var editId by rememberSaveable { mutableStateOf<Long?>(null) }
    val editing = editId?.let(store::get)
    // Holds the whole entry with plain remember, so unlike the edit dialog the delete dialog does
    // not survive recreation.
    var deleting by remember { mutableStateOf<NotebookEntry?>(null) }
    var error by remember { mutableStateOf("") }
    // The unfiltered list feeds the book menu and decides which empty-list message to show.
    val all = remember(refresh) { store.entries() }
    val entries = remember(query, selectedBook, refresh) { store.entries(query, selectedBook) }
    // Gives one menu item per slug, titled from the first entry of that slug, with items sorted by
    // title.
    val books = all.distinctBy { it.position.slug }.sortedBy { it.title }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp)) {
        IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Назад") }
        Text("Цитаты и заметки", style = MaterialTheme.typography.headlineMedium)
        Text("Ваша читательская тетрадь на этом телефоне", Modifier.padding(top = 6.dp, bottom = 14.dp), style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            query, { query = it }, Modifier.fillMaxWidth(),
            label = { Text("Поиск по цитатам и заметкам") }, singleLine = true
        )
        Box {
            TextButton({ bookMenu = true }) {
                // If the selected slug has no entries, the label falls back to "Все книги", but
                // the entries query still filters by that slug.
                Text(books.find { it.position.slug == selectedBook }?.title ?: "Все книги")
            }
            DropdownMenu(bookMenu, { bookMenu = false }) {
                DropdownMenuItem(
                    { Text("Все книги") },
                    { selectedBook = null; bookMenu = false }
                )
                books.forEach { book ->
                    DropdownMenuItem(
                        { Text(book.title) },
                        { selectedBook = book.position.slug; bookMenu = false }
                    )
                }
            }
        }
        if (error.isNotBlank())
            Text(error, color = MaterialTheme.colorScheme.error)
        // weight(1f) gives the list the remaining height, so the header and search field stay in
        // place while it scrolls.
        LazyColumn(
            Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Chooses the message: the notebook is empty, or only the current query and book
            // filter match nothing.
            if (entries.isEmpty()) item {
                Text(
                    if (all.isEmpty()) "Выделите понравившийся фрагмент в книге и нажмите «В цитаты» или «Заметка»."
                    else "Ничего не найдено. Измените запрос или выберите все книги.",
                    Modifier.padding(vertical = 20.dp)
                )
            }
            // Keying by id keeps each row's identity stable when the list is reloaded after a
            // refresh.
            items(entries, key = { it.id }) { entry ->
                Column(Modifier.fillMaxWidth()) {
                    Text(entry.title, style = MaterialTheme.typography.titleMedium)
                    Text("«${entry.quote}»", Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium)
                    if (entry.note.isNotBlank())
                        Text(entry.note, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
                    Row(
                        Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton({ onOpen(entry.position) }) {
                            Icon(Icons.AutoMirrored.Filled.MenuBook, "Открыть")
                        }
                        // Only records the id. The dialog below appears on the next composition,
                        // once store.get returns the entry.
                        IconButton({ editId = entry.id }) { Icon(Icons.Default.Edit, "Заменить заметку") }
                        IconButton({ deleting = entry }) { Icon(Icons.Default.Delete, "Удалить") }
                    }
                }
            }
        }
    }
    editing?.let { entry ->
        val key = "entry:${entry.id}"
        // Keyed on entry.id, so opening another entry reloads its own draft. The entry's current
        // note is passed to store.draft along with the key.
        var draft by rememberSaveable(entry.id) { mutableStateOf(store.draft(key, entry.note)) }
        AlertDialog(
            { editId = null },
            confirmButton = {
                TextButton({
                    // The note is saved before the draft is deleted and the dialog closed. If
                    // editNote throws, the draft stays, the dialog stays open and only the error
                    // text is set.
                    runCatching {
                        store.editNote(entry.id, draft)
                        store.deleteDraft(key)
                        editId = null
                        refresh++
                        error = ""
                    }.onFailure { error = "Не удалось сохранить заметку" }
                }) { Text("Сохранить") }
            },
            dismissButton = {
                TextButton({ editId = null }) {
                    Text("Отмена")
                }
            },
            title = { Text("Заменить заметку") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("«${entry.quote}»", Modifier.padding(bottom = 14.dp), style = MaterialTheme.typography.bodyMedium)
                    OutlinedTextField(
                        // Input longer than 20 000 characters is ignored
                        draft, { if (it.length <= 20_000) {
                            draft = it
                            // A failed draft save only sets the error; the text field keeps the
                            // new text.
                            runCatching { store.saveDraft(key, it) }
                                .onFailure { error = "Не удалось сохранить черновик" }
                        } }, Modifier.fillMaxWidth(),
                        label = { Text("Заметка") },
                        minLines = 3
                    )
                    Text("Черновик сохраняется на этом телефоне.", style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }
    // Same flow as the edit dialog, but confirming deletes the whole entry, quote and note
    // together.
    deleting?.let { entry ->
        AlertDialog(
            { deleting = null },
            confirmButton = {
                TextButton({
                    // Closing the dialog and refreshing happen only after deleteEntry returns. On
                    // failure the dialog stays open and the error line appears above the list.
                    runCatching { store.deleteEntry(entry.id); deleting = null; refresh++; error = "" }
                        .onFailure { error = "Не удалось удалить запись" }
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton({ deleting = null }) { Text("Отмена") } },
            title = { Text("Удалить запись?") },
            text = { Text("Цитата и заметка будут убраны из тетради на этом телефоне.") }
        )
    }
}

@Composable
fun QuoteNoteDialog(book: Book, position: ReadingPosition, selection: SelectedPassage, store: NotebookStore, onSaved: () -> Unit, onClose: () -> Unit, onError: (String) -> Unit) {
    // The same position and selection always give the same key, so a note typed earlier for this
    // passage is read back as the starting text.
    val key = quoteDraftKey(position, selection)
    // Keyed on the draft key, so a different selection starts from its own draft instead of
    // keeping the previous note.
    var note by rememberSaveable(key) { mutableStateOf(store.draft(key)) }
    AlertDialog(
        onClose,
        confirmButton = {
            TextButton({
                // The steps run in order: save the quote, drop the draft, then onSaved. If
                // saveQuote throws, the draft is kept, onSaved is not called and the caller only
                // receives the message through onError.
                runCatching {
                    store.saveQuote(
                        book, position, selection.start, selection.end,
                        selection.text, note
                    )
                    store.deleteDraft(key)
                    onSaved()
                }.onFailure { onError("Не удалось сохранить цитату и заметку") }
            }) { Text("В цитаты") }
        },
        dismissButton = { TextButton(onClose) { Text("Отмена") } },
        title = { Text("В цитаты") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("«${selection.text}»", Modifier.padding(bottom = 14.dp))
                OutlinedTextField(
                    note, { if (it.length <= 20_000) {
                        note = it
                        runCatching { store.saveDraft(key, it) }
                            .onFailure { onError("Не удалось сохранить черновик") }
                    } }, Modifier.fillMaxWidth(),
                    label = { Text("Заметка") },
                    minLines = 3
                )
                Text("Черновик сохраняется на этом телефоне.", style = MaterialTheme.typography.bodySmall)
            }
        }
    )
}
