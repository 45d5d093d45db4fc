package ru.daltalio.reader

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CatalogLabelText(
    private val label: String,
    private val count: Int,
    private val key: String,
    private val kindDelegate: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Shown as "label · count", e.g. "Poems · 12". Reading kindDelegate here recomposes the
        // label whenever the selected kind changes.
        Text(
            "$label · $count",
            style =
                if (kindDelegate.value == key) {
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
