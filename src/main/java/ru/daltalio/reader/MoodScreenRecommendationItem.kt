/*
 * Draws one recommendation card at an index as a plain surface. It takes the book and its mood
 * metadata out of the list entry and passes them, with the book callback and repository, to
 * MoodScreenRecommendationContent.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class MoodScreenRecommendationItem(
    private val items: List<MoodRecommendation>,
    private val onBook: (Book) -> Unit,
    private val repo: BookRepository,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, or the list lookup throws.
        val item = items[index]
        val book = item.book
        val moodMetadata = item.metadata
        // Unlike intent rows, there is no selection state here, so the color is always the plain
        // surface.
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .fillMaxWidth(),
        ) {
            MoodScreenRecommendationContent(onBook, book, moodMetadata, item, repo)
        }
    }
}
