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
 * matches the current intent id held in intentIdDelegate.
 */
private class MoodScreenIntentItem(
    private val items: List<ReadingIntent>,
    private val intentIdDelegate: MutableState<String>,
    private val variationDelegate: MutableIntState,
    private val intentOpenDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val intent = items[index]
        val selected = intent.id == currentIntentId(intentIdDelegate)
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 4.dp)
                .fillMaxWidth()
                .selectable(
                    selected = selected,
                    role = Role.RadioButton,
                    onClick = remember(intentIdDelegate, intent, variationDelegate, intentOpenDelegate) {
                        MoodScreenIntentClick(intent, intentIdDelegate, variationDelegate, intentOpenDelegate)
                    },
                ),
        ) {
            MoodScreenIntentContent(selected, intent)
        }
    }
}
