package ru.daltalio.reader

import org.json.JSONException
import org.json.JSONObject

data class ReaderDetails(val fullName: String = "", val gender: String? = null, val age: Int? = null) {
    @Throws(JSONException::class)
    fun payload(): JSONObject {
        val name = fullName.trim()
        // Control characters are checked before trimming, so a trailing newline fails even though
        // trim would remove it.
        require(name.length <= 180 && fullName.none { it.code < 32 || it.code == 127 }) { "ФИО слишком длинное или содержит недопустимые символы" }
        require(gender == null || gender == "male" || gender == "female") { "Выберите пол или оставьте его неуказанным" }
        require(age == null || age in 0..120) { "Возраст должен быть от 0 до 120 лет" }
        return JSONObject().put("fullName", name).put("gender", gender ?: JSONObject.NULL).put("age", age ?: JSONObject.NULL)
    }
    companion object {
        fun parse(o: JSONObject): ReaderDetails {
            // Only integral JSON numbers pass; 30.0 or "30" throw instead of being converted.
            val age = if (o.isNull("age") || !o.has("age")) null else o.get("age").let { raw -> if (raw is Int || raw is Long) (raw as Number).toLong().takeIf { it in 0L..120L }?.toInt() ?: throw IllegalArgumentException("Некорректный возраст в ответе сервера") else throw IllegalArgumentException("Некорректный возраст в ответе сервера") }
            // optString returns the text "null" for JSON null; payload() then rechecks all fields,
            // so bad server data throws.
            return ReaderDetails(o.optString("fullName", ""), o.optString("gender").takeIf { it != "null" && it.isNotEmpty() }, age).also { it.payload() }
        }
    }
}
