package ru.daltalio.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Handles a passage selected in the text: either keeps it pending (so a note can be added)
// or saves it to the notebook straight away.
private fun onPassageSelected(
    position: ReadingPosition,
    pendingQuote: MutableState<Pair<ReadingPosition, SelectedPassage>?>,
    notebook: NotebookStore,
    book: Book,
    message: MutableState<String?>,
    onError: (String) -> Unit,
    selected: SelectedPassage,
    withNote: Boolean
) {
    if (withNote) {
        // Nothing is saved here; the selection and its position wait in pendingQuote until a note
        // is added.
        pendingQuote.value = position to selected
    } else {
        // A failure in saveQuote skips the success message and reports a fixed text through
        // onError; the exception itself is dropped.
        runCatching {
            notebook.saveQuote(book, position, selected.start, selected.end, selected.text)
            message.value = "\u0426\u0438\u0442\u0430\u0442\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430"
        }.onFailure {
            onError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0446\u0438\u0442\u0430\u0442\u0443")
        }
    }
}

// Adds a bookmark at the position and stores the name entered for it.
private fun addNamedBookmark(
    reading: ReadingStore,
    position: ReadingPosition,
    notebook: NotebookStore,
    bookmarkName: MutableState<String>,
    message: MutableState<String?>,
    onError: (String) -> Unit
) {
    runCatching {
        // The name is stored only after addBookmark returns; if either call throws, no success
        // message is set and onError is called.
        reading.addBookmark(position)
        notebook.nameBookmark(position, bookmarkName.value)
        message.value = "\u0417\u0430\u043a\u043b\u0430\u0434\u043a\u0430 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0430"
    }.onFailure {
        onError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0443")
    }
}

// Scrollable list of the reader menu's actions; every action closes the menu first.
@Composable
private fun ReaderMenuContent(
    world: StoryWorld?,
    manifest: OriginalManifest?,
    busy: Boolean,
    onBack: () -> Unit,
    showMenu: MutableState<Boolean>,
    showOriginalDialog: MutableState<Boolean>,
    showNewReadDialog: MutableState<Boolean>,
    showBookmarks: MutableState<Boolean>,
    showBookmarkDialog: MutableState<Boolean>
) {
    // Scrolls so that every action stays reachable when the menu is taller than the screen.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Shown only when there is no world, a manifest exists and nothing is busy.
        if (world == null && manifest != null && !busy) {
            TextButton(onClick = {
                showMenu.value = false
                showOriginalDialog.value = true
            }) {
                Text("Оригинал")
            }
        }
        // Hidden while busy; its label depends on whether a world exists.
        if (!busy) {
            TextButton(onClick = {
                showMenu.value = false
                showNewReadDialog.value = true
            }) {
                Text(
                    if (world != null) "\u041d\u0430\u0447\u0430\u0442\u044c \u043d\u043e\u0432\u043e\u0435 \u043f\u0440\u043e\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u0435"
                    else "\u0427\u0438\u0442\u0430\u0442\u044c \u043e\u0440\u0438\u0433\u0438\u043d\u0430\u043b \u0441\u043d\u0430\u0447\u0430\u043b\u0430"
                )
            }
        }
        // The bookmark list and its hint need a world.
        if (world != null) {
            TextButton(onClick = {
                showMenu.value = false
                showBookmarks.value = true
            }) {
                Text("Закладки")
            }
            Text(
                "\u0415\u0441\u043b\u0438 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u043f\u0440\u0435\u0436\u043d\u0438\u0439 \u0432\u044b\u0431\u043e\u0440 \u0438\u0437 \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0438, \u043f\u043e\u044f\u0432\u0438\u0442\u0441\u044f \u043e\u0442\u0434\u0435\u043b\u044c\u043d\u0430\u044f \u0432\u0435\u0442\u043a\u0430 \u043f\u0440\u043e\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u044f.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Adding a bookmark and going back are always offered, even while busy.
        TextButton(onClick = {
            showMenu.value = false
            showBookmarkDialog.value = true
        }) {
            Text("Добавить закладку")
        }
        TextButton(onClick = {
            showMenu.value = false
            onBack()
        }) {
            Text("Назад")
        }
    }
}
