/*
 * Renders one row of a lazy list of search hits as a full-width outlined button. The instance
 * serves as the item content lambda, and the list index picks the hit. A click runs onItemClick
 * with that hit and the dialog's shared states. busy is also read here to set the button's enabled
 * flag, so every row is disabled while it holds true.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class ReaderNavigationDialogItemContent(
    private val items: List<ReaderSearchHit>,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val repo: BookRepository,
    private val manifest: OriginalManifest,
    private val onNavigate: (ReaderDestination, String, Boolean) -> Unit,
    private val onClose: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val generation: MutableIntState,
    private val job: MutableState<Job?>,
    private val opening: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, i: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[i]
        // The click handler is rebuilt only when one of its captured inputs changes.
        val onOpen = remember(focus, keyboard, scope, repo, manifest, onNavigate, onClose, item) {
            {
                // The states are passed as holders, not as values. onItemClick therefore reads and
                // writes their current contents even though they are not among the remember keys.
                onItemClick(
                    item,
                    scope,
                    focus,
                    keyboard,
                    generation,
                    job,
                    busy,
                    opening,
                    error,
                    onNavigate,
                    onClose,
                    repo,
                    manifest,
                )
            }
        }
        OutlinedButton(
            onClick = onOpen,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            ReaderNavigationDialogItemLabel(item)
        }
    }
}
