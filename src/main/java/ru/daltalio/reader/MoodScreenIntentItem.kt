/*
 * Draws one tappable row of the intent list for a lazy list, called with an index into a fixed
 * items list. A tap goes through MoodScreenIntentClick, which gets the shared intent id, variation
 * and open-state holders. This row reads the intent id only to decide whether it is the selected
 * one.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Renders one intent row at a given index. The row is highlighted and marked selected when its id
 * matches the current intent id held in intentIdState.
 */
private class MoodScreenIntentItem(
    private val items: List<ReadingIntent>,
    private val intentIdState: MutableState<String>,
    private val variationState: MutableIntState,
    private val intentOpenState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, or the list lookup throws.
        val intent = items[index]
        // This is recomputed on each recomposition, so the highlight follows the state. Two
        // entries that share an id would both show as selected.
        val selected = intent.id == currentIntentId(intentIdState)
        // Exposed as a radio button, so accessibility services treat the rows as a single-choice
        // group.
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 4.dp)
                .fillMaxWidth()
                .selectable(
                    selected = selected,
                    role = Role.RadioButton,
                    onClick = remember(intentIdState, intent, variationState, intentOpenState) {
                        // The click handler is rebuilt only when one of the four keys changes, and
                        // is otherwise reused across recompositions.
                        MoodScreenIntentClick(intent, intentIdState, variationState, intentOpenState)
                    },
                ),
        ) {
            MoodScreenIntentContent(selected, intent)
        }
    }
}
