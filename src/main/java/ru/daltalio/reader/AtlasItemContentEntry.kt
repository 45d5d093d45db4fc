/*
 * Draws one tappable row of a lazy list of JSON entries: the entry's name as a title with a
 * divider under it. A tap writes that entry into the shared selection state, so the caller can
 * react to it.
 */
package ru.daltalio.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun LazyItemScope.AtlasItemContent(
    items: List<JSONObject>,
    index: Int,
    selected: MutableState<JSONObject?>,
) {
    // The index must lie within items, or this throws.
    val item = items[index]
    // Tapping an entry makes it the selected one
    val onClick = remember(item) {
        { selected.value = item }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = item.getString("name"),
            style = MaterialTheme.typography.titleMedium,
        )
        HorizontalDivider(
            modifier = Modifier.padding(top = 15.dp)
        )
    }
}
