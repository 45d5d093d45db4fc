package ru.daltalio.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.coroutines.Job

// Reader screen helpers: choosing a story branch, showing the bookmark list, and small state setters.
// setFlagA, setFlagB, rememberPosition and ReaderScreen are declared elsewhere in this file.

private fun chooseStoryAction(
    world: StoryWorld?,
    segment: StorySegment,
    action: StoryAction,
    store: ReadingStore,
    position: ReadingPosition,
    onPositionChanged: (ReadingPosition) -> Unit,
    notebookStore: NotebookStore,
    onError: (String) -> Unit,
    choicesVisible: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    // A null world or a failing engine or store call lands in the outer onFailure. Position,
    // choices and notice then stay as they were.
    runCatching {
        val target = StoryEngine.choose(world!!, segment, action.id)
        val next = store.choose(position, action.id, target)
        // A different run means the choice started a new branch; carry the read trail over to it.
        if (next.run != position.run) {
            // The branch is already saved by this point, so a failed trail copy is reported on its
            // own and does not undo the choice.
            runCatching { notebookStore.copyTrailPrefix(position, next.run) }
                .onFailure {
                    onError("Новая ветка сохранена. Не удалось перенести список прочитанных фрагментов.")
                }
        }
        // The UI updates only after store.choose has returned, so an unsaved choice never hides
        // the choices or moves the reader.
        setFlagA(choicesVisible, false)
        onPositionChanged(next)
        // When the run is unchanged, the notice is cleared rather than left over from an earlier
        // branch.
        setNotice(notice, if (next.run != position.run) "Сохранена отдельная ветка" else "")
    }.onFailure { error ->
        onError("Выбор не сохранён. " + (error.message ?: ""))
    }
}

@Composable
private fun BookmarkList(
    store: ReadingStore,
    book: Book,
    position: ReadingPosition,
    guard: ReaderNavigationRequestGuard,
    manifest: OriginalManifest,
    onPositionChanged: (ReadingPosition) -> Unit,
    world: StoryWorld?,
    z: Boolean,
    flag: MutableState<Boolean>,
    onError: (String) -> Unit,
    notice: MutableState<String>,
    jobState: MutableState<Job>,
    bookmarksVisible: MutableState<Boolean>,
    notebookStore: NotebookStore,
) {
    // Only bookmarks for this book and the current reading mode are listed.
    val bookmarks = store.bookmarks(book.slug, position.mode)
    Column(Modifier.verticalScroll(rememberScrollState())) {
        if (bookmarks.isEmpty()) {
            Text("Вы ещё не добавляли закладки.")
        }
        bookmarks.forEachIndexed { index, bookmark ->
            TextButton(
                onClick = {
                    // Reopening a bookmark refreshes its timestamp.
                    rememberPosition(
                        manifest, onPositionChanged, world, guard, notice, z, store, onError, flag, jobState,
                        bookmark.copy(updatedAt = System.currentTimeMillis()),
                    )
                    setFlagB(bookmarksVisible, false)
                },
            ) {
                // Without a label, the one-based list position is shown, so the first bookmark
                // reads "Закладка 1".
                Text(notebookStore.bookmarkLabel(bookmark) ?: "Закладка ${index + 1}")
            }
        }
    }
}

private fun setAppearance(state: MutableState<ReaderAppearance>, appearance: ReaderAppearance) {
    state.value = appearance
}

private fun setPosition(state: MutableState<ReadingPosition>, position: ReadingPosition) {
    state.value = position
}

private fun currentPosition(state: State<ReadingPosition>): ReadingPosition = state.value

private fun setJob(state: MutableState<Job>, job: Job) {
    state.value = job
}

private fun setSelection(
    state: MutableState<Pair<ReadingPosition, SelectedPassage>>,
    selection: Pair<ReadingPosition, SelectedPassage>,
) {
    state.value = selection
}

private fun setTextA(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTextB(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCountA(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setCountB(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setNotice(state: MutableState<String>, value: String) {
    state.value = value
}
