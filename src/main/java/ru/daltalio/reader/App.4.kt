package ru.daltalio.reader

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// Тело приложения: читалка (онлайн или локальная) либо Scaffold с экранами,
// плюс диалоги поверх.
@Composable
internal fun DaltalioContentBody(
    store: ReadingStore,
    repository: BookRepository,
    onlineRepository: OnlineStoryRepository,
    stats: ReadingStats,
    notebookStore: NotebookStore,
    transparentBackground: Boolean,
    scheme: ColorScheme,
    contentScheme: ColorScheme,
    screen: String,
    selectedSlug: String?,
    readingPosition: MutableState<ReadingPosition?>,
    positionRevision: MutableIntState,
    readerFontSize: Int,
    readerFont: String,
    readerAppearance: ReaderAppearance,
    readerOption: Boolean,
    errorMessage: MutableState<String?>,
    showStoryEntry: MutableState<Boolean>,
    storyLoading: Boolean,
    pendingConflict: MutableState<Pair<String, String>?>,
    onBack: () -> Unit,
    onRetryStory: () -> Unit,
    onOpenNotebook: () -> Unit,
    onReaderFontSizeChange: (Int) -> Unit,
    onReaderFontChange: (String) -> Unit,
    onReaderAppearanceChange: (ReaderAppearance) -> Unit,
    onStoryEntry: (String, Boolean) -> Unit,
    bottomBar: @Composable () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
    conflictConfirmButton: @Composable (String) -> Unit,
) {
    // Экраны, с которых «Назад» возвращает на предыдущий экран.
    val backEnabled = listOf(
        "details", "reader", "settings", "notifications",
        "progress", "shelf", "downloads", "notebook", "mood"
    ).contains(screen)
    // System Back is intercepted only on the listed screens. On any other screen it keeps its
    // default behaviour.
    BackHandler(backEnabled) { onBack() }

    // Выбранная книга; если её нет — первая из списка.
    val book = repository.allBooks.firstOrNull { it.slug == selectedSlug } ?: repository.books.first()

    // The reader opens only when a position is set. With screen "reader" and a null position, the
    // Scaffold is shown instead.
    if (screen == "reader" && readingPosition.value != null) {
        // Only mode "online" uses the online reader. Any other mode opens the local ReaderScreen.
        if (readingPosition.value!!.mode == "online") {
            OnlineReaderScreen(
                book,
                readingPosition.value!!,
                onlineRepository,
                store,
                stats,
                readerFontSize,
                readerFont,
                {
                    // The counter changes on every position update, even when the new position
                    // equals the old one, so anything keyed on it always sees the change.
                    readingPosition.value = it
                    positionRevision.intValue = positionRevision.intValue + 1
                },
                onBack,
                { onRetryStory() },
                onReaderFontSizeChange,
                onReaderFontChange,
                { errorMessage.value = it },
                notebookStore,
                { onOpenNotebook() },
                readerAppearance,
                onReaderAppearanceChange,
                readerOption
            )
        } else {
            ReaderScreen(
                book,
                readingPosition.value!!,
                repository,
                store,
                readerFontSize,
                readerFont,
                {
                    // Same paired update as in the online reader: the position first, then the
                    // revision counter.
                    readingPosition.value = it
                    positionRevision.intValue = positionRevision.intValue + 1
                },
                onBack,
                onReaderFontSizeChange,
                onReaderFontChange,
                { errorMessage.value = it },
                stats,
                notebookStore,
                { onOpenNotebook() },
                readerAppearance,
                onReaderAppearanceChange,
                readerOption
            )
        }
    } else {
        // With transparentBackground, the container is left unpainted so whatever is behind the
        // app shows through.
        Scaffold(
            bottomBar = bottomBar,
            containerColor = if (transparentBackground) Color.Transparent else scheme.background,
            contentColor = contentScheme.onSurface,
            content = content
        )
    }

    // The dialogs below come after the main content so they draw over it. Both Cancel and
    // dismissing clear the conflict. Only the confirm button receives its key.
    pendingConflict.value?.let { (key, message) ->
        AlertDialog(
            onDismissRequest = { pendingConflict.value = null },
            confirmButton = { conflictConfirmButton(key) },
            dismissButton = {
                TextButton(onClick = { pendingConflict.value = null }) {
                    Text("Отмена")
                }
            },
            title = { Text("Подтверждение") },
            text = { Text(message) }
        )
    }

    // Errors reported by either reader land here. Closing the dialog clears the message.
    if (errorMessage.value != null) {
        AlertDialog(
            onDismissRequest = { errorMessage.value = null },
            confirmButton = {
                TextButton(onClick = { errorMessage.value = null }) {
                    Text("Закрыть")
                }
            },
            title = { Text("Ошибка") },
            text = { Text(errorMessage.value!!) }
        )
    }

    // The entry dialog stays open until its dismiss callback resets the flag.
    if (showStoryEntry.value) {
        StoryEntryDialog(onStoryEntry, { showStoryEntry.value = false })
    }

    // Окно загрузки рассказа закрыть нельзя.
    if (storyLoading) {
        // Dismissal is a no-op and there are no buttons, so the dialog stays up until storyLoading
        // becomes false.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Загрузка") },
            text = { CircularProgressIndicator() }
        )
    }
}
