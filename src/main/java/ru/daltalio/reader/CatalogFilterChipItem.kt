package ru.daltalio.reader

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Item content of the kind filter row: one chip per kind, whose label also gets the number of books
 * that match the current filter with that kind and with the other text criteria cleared.
 */
internal fun CatalogFilterChipItem(
    items: List<Pair<String, String>>, repository: BookRepository, filter: CatalogFilter,
    kindState: MutableState<String>, formState: MutableState<String>, genreState: MutableState<String>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val (key, label) = items[index]
    val filteredBooks = CatalogFilters.filter(repository.books, filter.copy(key, filter.section, "", "", filter.author, ""))
    val filterSize = filteredBooks.size
    val isSelected = kindState.value == key
    val onSelect = remember(kindState, key, formState, genreState) {
        // Keyed on the kind and all three states, so the chip keeps the same click handler across
        // recompositions and gets a new one only when one of these changes.
        KindSelectAction(key, kindState, formState, genreState)
    }
    FilterChip(
        selected = isSelected,
        onClick = onSelect,
        label = { CatalogLabelText(label, filterSize, key, kindState)() },
        modifier = Modifier.heightIn(min = 48.dp),
    )
}
