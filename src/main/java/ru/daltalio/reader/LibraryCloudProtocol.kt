/*
 * Helpers for library sync: a SHA-256 hex id for strings, and a JSON serializer that sorts object
 * keys so equal content always gives equal text.
 */
package ru.daltalio.reader

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

const val LIBRARY_PROTOCOL = "daltalio-library-v1"

val LIBRARY_COLLECTIONS = setOf("positions", "bookmarks", "shelf", "notes", "statistics")

/**
 * Each digest byte becomes two lowercase hex digits, so the id is 64 characters.
 */
fun cloudId(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/**
 * Keys are sorted at every nesting level while array order is kept, e.g. {"b":1,"a":[2]} becomes
 * {"a":[2],"b":1}.
 */
fun canonicalJson(value: Any?): String = when (value) {
    null, JSONObject.NULL -> "null"
    is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
        JSONObject.quote(key) + ":" + canonicalJson(value.get(key))
    }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { index ->
        canonicalJson(value.get(index))
    }
    is String -> JSONObject.quote(value)
    else -> value.toString()
}
