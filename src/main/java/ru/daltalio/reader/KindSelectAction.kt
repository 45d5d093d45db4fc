package ru.daltalio.reader

import androidx.compose.runtime.MutableState

internal class KindSelectAction(
    private val key: String,
    private val kindDelegate: MutableState<String>,
    private val formDelegate: MutableState<String>,
    private val genreDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Selecting a kind also clears form and genre; section, author and order keep their
        // values.
        kindDelegate.value = key
        formDelegate.value = ""
        genreDelegate.value = ""
    }
}
