package ru.daltalio.reader

import androidx.compose.runtime.MutableState

private class ResetFiltersAction(
    private val queryDelegate: MutableState<String>,
    private val kindDelegate: MutableState<String>,
    private val sectionDelegate: MutableState<String>,
    private val formDelegate: MutableState<String>,
    private val genreDelegate: MutableState<String>,
    private val authorDelegate: MutableState<String>,
    private val orderDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Hands all seven filter states to reset, query included; the value each is reset to is
        // decided there.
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
