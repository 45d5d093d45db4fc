package ru.daltalio.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Another version's home panel (the home is LibraryScreen in BookScreens.kt).

@Composable
private fun LibraryHome(
    latest: ReadingPosition?,
    continueBook: Book,
    repository: BookRepository,
    photoBackground: Boolean,
    onCatalog: () -> Unit,
    onBook: (String) -> Unit,
    onContinue: (ReadingPosition?) -> Unit,
    onShelf: () -> Unit,
    onDownloads: () -> Unit
) {
    // Everything sits inside PaperSurface, which receives photoBackground; the block shows either
    // the last-read card or a placeholder line, and then always shows the tabs, the heading row
    // and the open-book bar, whatever the position state.
    PaperSurface(photoBackground) {
        if (latest != null) {
        SectionLabel("Последнее чтение")
        Text("Объект наблюдения", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(4.dp))
        Text(latest.title, color = MaterialTheme.colorScheme.onBackground, fontSize = 30.sp, lineHeight = 32.sp, fontWeight = FontWeight.Black)
        // chapterIndex is zero-based, so one is added for display; totalChapters is raised to at
        // least 1, so index 0 with 12 chapters reads "1 из 12", and a total of 0 is shown as 1.
        Text("${latest.chapterTitle} · ${latest.chapterIndex + 1} из ${latest.totalChapters.coerceAtLeast(1)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        VerticalSpacer(10)
        // The lambda captures latest, which is non-null in this branch, even though onContinue
        // accepts null.
        ContinueCta(onClick = { onContinue(latest) })
        } else Text("Набираю фонды\nМышиной комнаты…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic)
        VerticalSpacer(12)
        SectionTabs(onShelf, onCatalog, onDownloads)
        VerticalSpacer(16)
        // The heading text switches on whether a reading position exists, matching the label of
        // the bar below.
        Row(verticalAlignment = Alignment.Bottom) { Text("02", Modifier.padding(end = 12.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 36.sp, fontWeight = FontWeight.Black); Text(if (latest == null) "Откройте первую книгу или техтик" else "Книга или техтик в работе", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, modifier = Modifier.padding(bottom = 5.dp)) }
        // The tap opens the last-read slug when there is one and otherwise continueBook's slug.
        // Because clickable comes before padding, the padded area is part of the touch target.
        // Colours are inverted: an onSurface fill with surface-coloured text.
        Box(Modifier.fillMaxWidth().padding(top = 8.dp).background(MaterialTheme.colorScheme.onSurface)) { Row(Modifier.fillMaxWidth().clickable { onBook(latest?.slug ?: continueBook.slug) }.padding(vertical = 14.dp, horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) { Text(if (latest == null) "Открыть первую книгу" else "Открыть книгу", color = MaterialTheme.colorScheme.surface, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.weight(1f)); Text("→", color = MaterialTheme.colorScheme.surface) } }
    }
}

/**
 * Renders a full-width, inverted-colour "Продолжить" bar with an arrow and runs onClick when
 * tapped.
 */
@Composable
private fun ContinueCta(onClick: () -> Unit) {
    Box(Modifier.padding(top = 6.dp).background(MaterialTheme.colorScheme.onSurface)) {
        // clickable is applied before padding(12.dp), so the 12 dp margin also responds to taps;
        // the weighted Spacer pushes the arrow to the right edge.
        Row(Modifier.clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Продолжить", color = MaterialTheme.colorScheme.surface, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("→", color = MaterialTheme.colorScheme.surface)
        }
    }
}

/**
 * Renders a bordered row of three equal-width tabs, each wired to its own callback.
 */
@Composable
private fun SectionTabs(onShelf: () -> Unit, onCatalog: () -> Unit, onDownloads: () -> Unit) {
    Row(Modifier.fillMaxWidth().border(2.dp, MaterialTheme.colorScheme.onSurface), horizontalArrangement = Arrangement.SpaceEvenly) {
        // The active flags are fixed: "Просторы" is always highlighted, whichever screen is shown.
        Tab("Полка", false, onShelf); Tab("Просторы", true, onCatalog); Tab("Загрузки", false, onDownloads)
    }
}

/**
 * The RowScope receiver is what lets Tab use weight(1f), which splits the row's width equally
 * among the tabs.
 */
@Composable
private fun RowScope.Tab(text: String, active: Boolean, onClick: () -> Unit) {
    // active swaps fill and text colours, so the highlighted tab looks like the inverted bars
    // above it.
    Box(Modifier.weight(1f).clickable(onClick = onClick).background(if (active) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.surface).padding(vertical = 9.dp), contentAlignment = Alignment.Center) {
        Text(text, color = if (active) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.onSurface, fontSize = 11.sp, fontWeight = FontWeight.Black)
    }
}
