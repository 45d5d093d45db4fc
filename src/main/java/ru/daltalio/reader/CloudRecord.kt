/*
 * Models one versioned library record synced with the cloud. json() writes it out, and parse reads
 * a JSON object back, checking field types before it builds the record and runs validate. Each
 * broken rule throws IllegalArgumentException.
 */
package ru.daltalio.reader

import org.json.JSONObject

data class CloudRecord(
    val collection: String, val id: String, val payload: JSONObject? = null,
    val version: Long = 0L, val deleted: Boolean = false,
) {
    fun json(): JSONObject = JSONObject()
        .put("collection", collection).put("id", id).put("version", version)
        .put("deleted", deleted).put("payload", payload ?: JSONObject.NULL)
    fun validate(): CloudRecord = apply {
        // The id must be 64 lowercase hex characters, the same shape ContentParser.sha256
        // produces.
        require(collection in LIBRARY_COLLECTIONS && id.matches(Regex("[a-f0-9]{64}"))) { "Некорректная запись библиотеки" }
        // A live record needs a payload, while a deleted record may have none.
        require(version >= 0L && (deleted || payload != null)) { "Некорректная версия записи" }
        // The limit applies to the serialized payload, and a null payload counts as 0 bytes.
        require((payload?.toString()?.toByteArray()?.size ?: 0) <= 65_536) { "Запись библиотеки слишком большая" }
    }
    companion object {
        fun parse(value: JSONObject): CloudRecord {
            val version = value.get("version")
            val deleted = value.get("deleted")
            // Both Int and Long are accepted because org.json keeps small integers as Int.
            require((version is Int || version is Long) && deleted is Boolean) { "Некорректные типы записи библиотеки" }
            val payloadValue = value["payload"]
            // A deleted record must carry JSON null, a live one a JSON object.
            val payload = payloadValue.takeUnless { deleted } as? JSONObject ?: payloadValue.takeIf { it == JSONObject.NULL && deleted }
            require(payload != null) { "Некорректное содержимое записи библиотеки" }
            require(value.get("collection") is String && value.get("id") is String)
            return CloudRecord(
                value.getString("collection"), value.getString("id"), payload as? JSONObject,
                version.toLong(), deleted,
            ).validate()
        }
    }
}
