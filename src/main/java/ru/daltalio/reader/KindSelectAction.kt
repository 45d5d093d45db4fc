/*
 * Selects a kind by writing its key to kindState and empties the form and genre states.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableState

internal class KindSelectAction(
    private val key: String,
    private val kindState: MutableState<String>,
    private val formState: MutableState<String>,
    private val genreState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        kindState.value = key
        // Form and genre are cleared so earlier choices don't carry over.
        formState.value = ""
        genreState.value = ""
    }
}
