/*
 * Click handler that returns every catalog filter to its starting value. invoke passes the seven
 * held states to reset. reset copies a fresh CatalogFilter's values into six of them and sets the
 * order to relevance.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState

internal class ResetFiltersAction(
    private val query: MutableState<String>,
    private val kind: MutableState<String>,
    private val section: MutableState<String>,
    private val form: MutableState<String>,
    private val genre: MutableState<String>,
    private val author: MutableState<String>,
    private val order: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Hands all seven filter states to reset, query included.
        reset(
            query,
            kind,
            section,
            form,
            genre,
            author,
            order,
        )
    }
}

// Back to CatalogFilter's defaults and the relevance order.
private fun reset(
    query: MutableState<String>,
    kind: MutableState<String>,
    section: MutableState<String>,
    form: MutableState<String>,
    genre: MutableState<String>,
    author: MutableState<String>,
    order: MutableState<String>,
) {
    // A new CatalogFilter is built on every reset, and its constructor defaults supply the cleared
    // values.
    val defaults = CatalogFilter()
    query.value = defaults.query
    kind.value = defaults.kind
    section.value = defaults.section
    form.value = defaults.form
    genre.value = defaults.genre
    author.value = defaults.author
    // Order is not read from CatalogFilter; this literal is written instead.
    order.value = "relevance"
}
