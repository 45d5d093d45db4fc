/*
 * Filters and sorts the catalog from saveable query, kind, section, form, genre, author and order
 * states, and computes the list again on every composition from repo.books and seenDates. The
 * header's search button swaps the whole screen for CatalogSearch, which narrows repo.allBooks by
 * the query alone and closes on back or from its buttons. Rows are drawn by callable item objects
 * built from the current list, which the lazy lists call by index.
 */
package ru.daltalio.reader

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import ru.daltalio.reader.ComposableSingletonsCatalogScreen as Labels

/**
 * Pairs of the key stored in the kind state and the chip label; the chip row takes its size from
 * this list.
 */
private val kinds = listOf("all" to "Все", "prose" to "Проза", "poetry" to "Поэзия", "drama" to "Драматургия")
/**
 * Keys passed to CatalogFilters.sort as the order, paired with the chip labels; relevance is the
 * starting order.
 */
private val orders = listOf("relevance" to "Подходящие", "title" to "По названию", "author" to "По автору", "added" to "Новые")

/*
 * The catalog: the status of its refresh, the search, kind chips with counts, the author filter,
 * the order and a reset. Its header's search button opens the search of all works, collection
 * stories included, in place of the list. seenDates gives the "added" order.
 */
@Composable
fun CatalogScreen(
    repo: BookRepository,
    revision: Int,
    status: String,
    seenDates: Map<String, Long>,
    onBook: (String) -> Unit,
    onMood: () -> Unit,
) {
    var searching by rememberSaveable { mutableStateOf(false) }
    // Because of this early return, the filter states below are not in the composition while
    // search is open, so rememberSaveable drops them and they start from their defaults once
    // search closes.
    if (searching) return CatalogSearch(repo, onBook) { searching = false }
    val query = rememberSaveable { mutableStateOf("") }
    val kind = rememberSaveable { mutableStateOf("all") }
    val section = rememberSaveable { mutableStateOf("all") }
    val form = rememberSaveable { mutableStateOf("") }
    val genre = rememberSaveable { mutableStateOf("") }
    val author = rememberSaveable { mutableStateOf("") }
    val order = rememberSaveable { mutableStateOf("relevance") }
    // Built only once, which is enough because it gets the state holders themselves, not their
    // values.
    val reset = remember { ResetFiltersAction(query, kind, section, form, genre, author, order) }
    // Built again on each composition from the current values, so the list, the chips and the
    // empty-state buttons all see the same filter.
    val filter = CatalogFilter(kind.value, section.value, form.value, genre.value, author.value, query.value)
    // repo.books is read on every composition; a refresh bumps revision, which recomposes this.
    val books = CatalogFilters.sort(CatalogFilters.filter(repo.books, filter), filter.query, order.value) { seenDates[it] ?: 0L }
    // Holds this composition's books, so the rows read the same list that the count and the keys
    // come from.
    val item = CatalogBookItem(books, repo, onBook)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        // The callback only sets searching, and the next composition then swaps the screen.
        item { Brand({ searching = true }, compact = true) }
        item {
            Column(Modifier.padding(horizontal = 24.dp)) {
                Text(status, style = MaterialTheme.typography.bodySmall)
                // The sync warning line appears only while repo.catalogSyncWarning is non-null.
                repo.catalogSyncWarning?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // The clear icon is present only while the query is non-empty.
                OutlinedTextField(
                    query.value, { query.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = Labels.searchLabel, placeholder = Labels.searchPlaceholder, singleLine = true,
                    trailingIcon = if (query.value.isEmpty()) null else {
                        { IconButton({ query.value = "" }, content = Labels.clearQueryIcon) }
                    },
                )
                Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onMood, content = Labels.moodButtonLabel)
                    TextButton(reset, content = Labels.resetLabel)
                }
            }
        }
        item {
            LazyRow(contentPadding = PaddingValues(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip is built by index from kinds, with the current filter and the kind,
                // form and genre states.
                items(kinds.size, itemContent = CatalogFilterChipItem(kinds, repo, filter, kind, form, genre))
            }
        }
        item {
            Column(Modifier.padding(horizontal = 24.dp)) {
                OutlinedTextField(
                    author.value, { author.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = Labels.authorLabel, placeholder = Labels.authorPlaceholder, singleLine = true,
                    supportingText = if (author.value.isBlank()) Labels.allAuthorsHint else null,
                    trailingIcon = if (author.value.isEmpty()) null else {
                        { TextButton({ author.value = "" }, content = Labels.clearAuthorButtonLabel) }
                    },
                )
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    orders.forEach { (key, label) -> FilterChip(order.value == key, { order.value = key }, { Text(label) }) }
                }
                Text(CatalogFilters.countLabel(books.size), style = MaterialTheme.typography.bodySmall)
                if (books.isEmpty()) {
                    Text("В каталоге ничего не найдено.", Modifier.padding(top = 16.dp))
                    // When CatalogFilters has a suggestion for the full list and the current
                    // filter, it is offered as a button that replaces the query.
                    CatalogFilters.suggestion(repo.books, filter)?.let { TextButton({ query.value = it }) { Text("Искать «$it»") } }
                    if (query.value.isNotBlank()) TextButton({ query.value = "" }, content = Labels.clearQueryLabel)
                    // Drops every narrowing choice and keeps the query.
                    if (filter.copy(query = "") != CatalogFilter()) TextButton({
                        // Shown only when some narrowing choice differs from the CatalogFilter
                        // defaults; the order choice is left as it is.
                        kind.value = "all"; section.value = "all"; form.value = ""; genre.value = ""; author.value = ""
                    }, content = Labels.searchAllSectionsLabel)
                }
            }
        }
        // Keyed by slug, so a row keeps its lazy-list state when filtering or sorting moves it;
        // slugs must be unique within books, because LazyColumn rejects duplicate keys.
        items(books.size, CatalogItemKey({ it.slug }, books), CatalogItemContentType(CatalogItemDefaultNull, books)) { index ->
            Column(Modifier.padding(horizontal = 24.dp)) { item(this@items, index) }
        }
    }
}

// The search of all works by title or author; a found work opens its details.
@Composable
private fun CatalogSearch(repo: BookRepository, onBook: (String) -> Unit, onClose: () -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    // Back closes the search instead of leaving the screen.
    BackHandler(onBack = onClose)
    val focusManager = LocalFocusManager.current
    // Only the query narrows repo.allBooks here, and no order is passed, so CatalogFilters.sort
    // uses its default order.
    val found = CatalogFilters.sort(CatalogFilters.filter(repo.allBooks, CatalogFilter(query = query)), query)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Row(Modifier.padding(horizontal = 8.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClose, content = ComposableSingletonsBookScreens.backToCatalogIcon)
                OutlinedTextField(query, { query = it }, Modifier.weight(1f).padding(end = 12.dp), placeholder = ComposableSingletonsBookScreens.titleOrAuthorPlaceholder, singleLine = true)
            }
        }
        // With no match, a button is offered that closes the search and goes back to the catalog.
        if (found.isEmpty()) {
            item(content = ComposableSingletonsBookScreens.nothingFoundItem)
            item { TextButton(onClose, content = ComposableSingletonsBookScreens.allBooksLabel) }
        }
        // Built from this composition's found list and also gets the focus manager.
        val item = BookListItem(found, repo, focusManager, onBook)
        // Called, not handed over: a class that implements a composable function type is no
        // composable lambda to LazyColumn.
        items(found.size, { found[it].slug }) { index -> item(this, index) }
    }
}
