/*
 * Wraps the restart routine as a zero-argument callback, with the repositories, store, navigation
 * and every state holder captured at construction.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class RestartOriginalAction(
    private val repo: BookRepository,
    private val store: ReadingStore,
    private val selected: MutableState<String>,
    private val online: OnlineStoryRepository,
    private val pendingPosition: MutableState<ReadingPosition?>,
    private val position: MutableState<ReadingPosition?>,
    private val navigation: AppNavigation,
    private val busy: MutableState<Boolean>,
    private val screen: MutableState<String>,
    private val revision: MutableIntState,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Keep this argument order; several parameters share a type, so a swap would still
        // compile.
        daltalioContentRestartOriginal(repo, store, selected, online, pendingPosition, position, navigation, busy, screen, revision, error)
    }
}
