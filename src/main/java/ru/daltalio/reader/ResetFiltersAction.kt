package ru.daltalio.reader

import androidx.compose.runtime.MutableState

internal class ResetFiltersAction(
    private val queryDelegate: MutableState<String>,
    private val kindDelegate: MutableState<String>,
    private val sectionDelegate: MutableState<String>,
    private val formDelegate: MutableState<String>,
    private val genreDelegate: MutableState<String>,
    private val authorDelegate: MutableState<String>,
    private val orderDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Hands all seven filter states to reset, query included.
        reset(
            queryDelegate,
            kindDelegate,
            sectionDelegate,
            formDelegate,
            genreDelegate,
            authorDelegate,
            orderDelegate,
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
    val defaults = CatalogFilter()
    query.value = defaults.query
    kind.value = defaults.kind
    section.value = defaults.section
    form.value = defaults.form
    genre.value = defaults.genre
    author.value = defaults.author
    order.value = "relevance"
}
