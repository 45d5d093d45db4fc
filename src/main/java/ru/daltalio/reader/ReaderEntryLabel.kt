/*
 * Draws one contents entry as a full-width line of text that joins the entry's title and
 * percentage: for example, title Chapter 2 with percent 40 gives Chapter 2 · 40%.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ReaderEntryLabel(
    private val entry: ReaderSection
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        with(rowScope) {
            Text(
                text = "${entry.title} · ${entry.percent}%",
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
