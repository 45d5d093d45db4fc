package ru.daltalio.reader

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Top-level содержимое элемента списка каталога: название и разделитель, нажатие выбирает элемент.
// `selected` остаётся Compose-State, а не колбэком.
@Composable
internal fun LazyItemScope.AtlasScreenItemContent(
    items: List<JSONObject>,
    index: Int,
    selected: MutableState<String>
) {
    // Throws IndexOutOfBoundsException if index is outside items.
    val item = items[index]
    // Keyed on both the state and the item, so a reused slot showing another item gets a new click
    // handler instead of a stale one.
    val selectItem = remember(selected, item) { AtlasScreenSelectItem(item, selected) }
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = selectItem).padding(vertical = 15.dp)) {
        // getString throws JSONException when "name" is absent, so every entry must carry it.
        Text(item.getString("name"), style = MaterialTheme.typography.titleMedium)
        HorizontalDivider(modifier = Modifier.padding(top = 15.dp))
    }
}
