package ru.daltalio.reader

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Marks the given record as selected by storing its id. */
internal class SelectBookAction(private val record: JSONObject, private val selected: MutableState<String>) : () -> Unit {
  override fun invoke() {
    // getString throws JSONException when the record has no id key.
    assignSelected(selected, record.getString("id"))
  }
}
