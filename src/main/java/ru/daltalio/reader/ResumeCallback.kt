/*
 * Wraps resume, with eleven repositories and state holders fixed at construction, as a
 * (ReadingPosition) -> Unit callback. Each call supplies only the next position.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Keeps the state holders themselves, not their current values, so resume sees what they hold when
 * invoked.
 */
private class ResumeCallback(
    private val repo: BookRepository,
    private val online: OnlineStoryRepository,
    private val store: ReadingStore,
    private val pendingPosition: MutableState<ReadingPosition?>,
    private val position: MutableState<ReadingPosition?>,
    private val navigation: AppNavigation,
    private val selected: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val screen: MutableState<String>,
    private val revision: MutableIntState,
    private val error: MutableState<String?>,
) : (ReadingPosition) -> Unit {
    /**
     * Passes the holders in constructor order, with next last, and returns what resume returns.
     */
    override fun invoke(next: ReadingPosition) = resume(repo, online, store, pendingPosition, position, navigation, selected, busy, screen, revision, error, next)
}
