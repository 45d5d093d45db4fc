package ru.daltalio.reader

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CatalogLabelText(
    private val label: String,
    private val count: Int,
    private val key: String,
    private val kindState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Shown as "label · count", e.g. "Poems · 12". Reading kindState here recomposes the
        // label whenever the selected kind changes.
        Text(
            "$label · $count",
            style =
                if (kindState.value == key) {
                    // the selected kind's label is drawn without a shadow
                    MaterialTheme.typography.labelLarge.copy(
                        shadow = null,
                    )
                } else {
                    MaterialTheme.typography.labelLarge
                },
        )
    }
}
