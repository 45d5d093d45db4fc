/*
 * Wraps report as a suspend function of done and total counts and passes both on together with the
 * progress holder.
 */
package ru.daltalio.reader

import androidx.compose.runtime.MutableIntState

internal class ReaderNavigationDialogReport(
    private val progress: MutableIntState,
) : suspend (Int, Int) -> Unit {
    override suspend fun invoke(done: Int, total: Int) {
        report(progress, done, total)
    }
}
