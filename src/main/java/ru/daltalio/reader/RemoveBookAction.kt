package ru.daltalio.reader

import androidx.compose.runtime.MutableState

internal class RemoveBookAction(
    private val book: Book,
    private val removeState: MutableState<Book?>,
) : () -> Unit {
    /**
     * Deletes nothing; it only stores the book in removeState for later handling.
     */
    override fun invoke() {
        // Marks the book as pending removal
        removeState.value = book
    }
}
