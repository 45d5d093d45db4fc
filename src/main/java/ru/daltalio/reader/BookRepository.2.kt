package ru.daltalio.reader

import org.json.JSONArray
import org.json.JSONObject

/**
 * Throws JSONException if any element is not an object; an empty array yields an empty list.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
