package ru.daltalio.reader

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun detailsFlag50(state: MutableState<Boolean>): Boolean = state.value

private fun setDetailsFlag51(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun detailsFlag53(state: MutableState<Boolean>): Boolean = state.value

private fun setDetailsFlag54(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun detailsFlag56(state: MutableState<Boolean>): Boolean = state.value

private fun setDetailsFlag57(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun detailsFlag59(state: MutableState<Boolean>): Boolean = state.value

private fun setDetailsFlag60(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun detailsFlag62(state: MutableState<Boolean>): Boolean = state.value

private fun setDetailsFlag63(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun detailsFlag65(state: MutableState<Boolean>): Boolean = state.value

private fun setDetailsFlag66(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * The store is updated before the callback, so the callback sees the new favourite state.
 */
private fun toggleFavoriteThenCallback(store: PersonalLibraryStore, book: Book, block: () -> Unit) {
  store.toggleFavorite(book.slug)
  block()
}

private fun toggleQueueThenCallback(store: PersonalLibraryStore, book: Book, block: () -> Unit) {
  store.toggleQueue(book.slug)
  block()
}

/**
 * Writes the opposite of the read value in the given entry, so a stale entry writes the same value
 * again instead of flipping it.
 */
private fun setReadThenCallback(store: PersonalLibraryStore, book: Book, entry: ShelfEntry, block: () -> Unit) {
  store.setRead(book.slug, !entry.read)
  block()
}

private fun invokeWithSlug(block: (String) -> Unit, book: Book) {
  block(book.slug)
}

/**
 * The flag is cleared before the action runs, so an action that sets it true again leaves it open.
 */
private fun dismissFirstThenCall(block: () -> Unit, state: MutableState<Boolean>) {
  state.value = false
  block()
}

private fun dismissSecondThenCall(block: () -> Unit, state: MutableState<Boolean>) {
  state.value = false
  block()
}

// Offers to continue when a saved position exists in either reading mode.
@Composable
private fun RowScope.readButtonLabel(store: ReadingStore, book: Book) {
  Text(
    text = if (
      store.latest(book.slug, "online") != null ||
      store.latest(book.slug, "interactive") != null
    ) {
      "Продолжить своё прохождение"
    } else {
      "Читать альтернативную версию"
    },
  )
}

private fun openWorldPage(context: android.content.Context, book: Book) {
  context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://worlds-library.example/worlds/${book.slug}")))
}

/**
 * Shares the same address that openWorldPage opens.
 */
private fun shareWorldLink(context: android.content.Context, book: Book) {
  val intent = Intent(Intent.ACTION_SEND).apply {
    type = "text/plain"
    putExtra(Intent.EXTRA_TEXT, "https://worlds-library.example/worlds/${book.slug}")
  }
  context.startActivity(Intent.createChooser(intent, "Ссылка на произведение"))
}

/**
 * Clears the flag before handing over the position, so a callback that sets it true again keeps it
 * open.
 */
private fun dismissThirdWithPosition(block: (ReadingPosition) -> Unit, state: MutableState<Boolean>, position: ReadingPosition) {
  state.value = false
  block(position)
}

private fun dismissFourthWithPosition(block: (ReadingPosition) -> Unit, state: MutableState<Boolean>, position: ReadingPosition) {
  state.value = false
  block(position)
}

// Paragraphs in the text are separated by blank lines.
@Composable
private fun EditorialBlock(title: String, text: String) {
  Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 14.dp))
  // Splits only on exactly two newlines, and blank pieces are dropped so extra separators add no
  // empty Text. Example: "A\n\n\n\nB" splits into "A", "", "B", and only "A" and "B" are shown.
  text.split("\n\n").filter { it.isNotBlank() }.forEach {
    Text(it, style = MaterialTheme.typography.bodyLarge, lineHeight = 26.sp, modifier = Modifier.padding(bottom = 18.dp))
  }
  // Extra gap after the last paragraph, before whatever follows the block.
  Spacer(Modifier.height(10.dp))
}
