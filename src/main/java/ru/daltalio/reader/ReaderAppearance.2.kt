package ru.daltalio.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun ReaderAppearanceControls(value: ReaderAppearance, onChange: (ReaderAppearance) -> Unit) {
    Text("Шрифт", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        // A family other than "serif" or "sans" leaves both chips unselected.
        listOf("serif" to "Книжный", "sans" to "Без засечек").forEach { (family, label) ->
            FilterChip(
                selected = value.family == family,
                onClick = { onChange(value.copy(family = family)) },
                label = { Text(label, softWrap = false, maxLines = 1) },
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
    // The Russian locale makes the decimal separator a comma, e.g. 1.5 shows as "1,5".
    Text("Межстрочный интервал: ${"%.1f".format(Locale("ru"), value.spacing)}")
    // steps = 5 adds interior stops, giving seven values 0.1 apart: 1.2, 1.3 … 1.8.
    Slider(value.spacing, { onChange(value.copy(spacing = it)) }, valueRange = 1.2f..1.8f, steps = 5)
    Text("Поля страницы")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
        // Chips match the stored margin exactly, so a margin other than 12, 24 or 36 selects no
        // chip.
        listOf(12 to "Узкие", 24 to "Обычные", 36 to "Широкие").forEach { (dp, label) ->
            FilterChip(
                selected = value.margin == dp,
                onClick = { onChange(value.copy(margin = dp)) },
                label = { Text(label, softWrap = false, maxLines = 1) },
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}
