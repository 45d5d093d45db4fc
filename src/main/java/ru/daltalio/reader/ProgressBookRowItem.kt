/*
 * Lazy-list item content that takes the reading stat at the given index and draws it with
 * ProgressBookRow. The repository, date format and onBook callback are passed through unchanged.
 */
package ru.daltalio.reader

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.text.SimpleDateFormat

private class ProgressBookRowItem(
    private val items: List<BookReadingStat>,
    private val repo: BookRepository,
    private val date: SimpleDateFormat,
    private val onBook: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        ProgressBookRow(item, repo, date, onBook)
    }
}
