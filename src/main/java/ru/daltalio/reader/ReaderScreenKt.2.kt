package ru.daltalio.reader

import android.content.res.Resources
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize

object ReaderScreenKt {
    private fun readerScreenLambda143(
    fragmentName: PageAnchors,
    safeFontSize: ReaderAppearance,
    chapterFragment: Resources,
    pageTitle: Int,
    position: ReadingPosition,
    pageSize: MutableState<IntSize>,
    page: OriginalManifest,
    lastPosition: Function1<*, *>,
    chapter: StoryWorld,
    contentKey: ReaderNavigationRequestGuard,
    showHistory: MutableState<*>,
    shouldPersistPosition: Boolean,
    repository: ReadingStore,
    showSettings: Function1<*, *>,
    showImageMenu: MutableState<*>,
    showChapters: MutableState<*>,
    destination: ReaderDestination,
    fragmentHtml: String,
    restoringInitialPosition: Boolean,
): Unit {
    val currentPosition = position
    // IntSize keeps the width in the high 32 bits and the height in the low 32 bits.
    val resolvedOffset = if (destination.lastPage) {
        fragmentName.previous(
            ReaderScreenKt.readerScreenPageKey(currentPosition, pageTitle, safeFontSize, pageSize, "${destination.fragment}"),
            fragmentHtml,
            fragmentHtml.length,
            safeFontSize.paint(chapterFragment, pageTitle),
            (ReaderScreenKt.readerScreenLambda37(pageSize) shr 32).toInt(),
            (ReaderScreenKt.readerScreenLambda37(pageSize) and 4294967295L).toInt(),
            safeFontSize.spacing,
        )
    } else {
        ReaderNavigation.readableOffset(fragmentHtml, destination.offset, restoringInitialPosition)
    }
    // Only the chapter, offset and timestamp change; all other fields of the current position
    // carry over into the remembered one.
    ReaderScreenKt.readerScreenRememberPosition(page, lastPosition, chapter, contentKey, showHistory, shouldPersistPosition, repository, showSettings, showImageMenu, showChapters, currentPosition.copy(
        chapterUrl = "${destination.fragment}",
        characterOffset = resolvedOffset,
        updatedAtMillis = System.currentTimeMillis(),
    ))
}

    @Composable
    private fun readerScreenLambda169(
    pageTitle: Int,
    onFontSizeChange: (Int) -> Unit,
    safeFontSize: ReaderAppearance,
    showChapters: ReadingStore,
    onAppearanceSaved: Function1<*, *>,
    showSettings: MutableState<*>,
    setTheme: (String) -> Unit,
    theme: String,
    showSettingsState: MutableState<Boolean>,
    showImageMenuState: MutableState<Boolean>,
): Unit {
    // The column scrolls so every control stays reachable when the sheet is taller than the
    // screen.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
    Text("Размер текста: $pageTitle")
    Text("Разведите два пальца на странице, чтобы увеличить шрифт; сведите — чтобы уменьшить.", style = MaterialTheme.typography.bodySmall)
    // steps = 17 over 12..30 gives 19 stops, one per whole size (12, 13, … 30), so toInt() loses
    // nothing.
    Slider(value = pageTitle.toFloat(), onValueChange = { onFontSizeChange(it.toInt()) }, valueRange = 12f..30f, steps = 17)
    ReaderAppearanceControls(safeFontSize, readerAppearanceChange(showChapters, onAppearanceSaved, showSettings))
    Text("Листайте одним пальцем: влево — вперёд, вправо — назад. Двумя пальцами меняйте шрифт.", style = MaterialTheme.typography.bodySmall)
    // The first value goes to setTheme, and the label is shown with a check mark when it matches
    // the current theme.
    listOf("paper" to "Бумага", "white" to "Белый фон", "night" to "Ночная тема").forEach { (value, label) ->
      TextButton(onClick = { setTheme(value) }) {
        androidx.compose.material3.Text(if (theme == value) "✓ $label" else label)
      }
    }
    TextButton(onClick = {
      readerScreenLambda42(showSettingsState, false)
      readerScreenLambda48(showImageMenuState, true)
    }) {
      Text("Ещё")
    }
  }
}
}
