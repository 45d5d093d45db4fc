/*
 * Converts a version-1 daltalio-library backup into the format produced by
 * FullLibraryBackup.export. A fresh full export serves as the template: every array in it is
 * emptied, then positions, bookmarks and shelf are refilled from the old file. The converted text
 * is passed to full.preview before it is returned, so whatever checks preview performs also apply
 * to the converted text.
 */
package ru.daltalio.reader

import org.json.JSONArray
import org.json.JSONObject

object LegacyBackupAdapter {
    fun convert(raw: String, full: FullLibraryBackup): String {
        // Size is counted in UTF-8 bytes, so each Cyrillic letter counts as two bytes.
        if (raw.toByteArray().size > 2_000_000) throw IllegalArgumentException("Старая копия превышает допустимый размер")
        BackupJsonGuard.check(raw, 2_000_000)
        val source = JSONObject(raw)
        if (source.optString("format") != "daltalio-library" || source.optInt("version") != 1) {
            throw IllegalArgumentException("Это не старая копия библиотеки МИРвКНИГЕ")
        }
        val target = JSONObject(full.export())
        // Non-array keys such as format and version keep their exported values, and every array is
        // cleared so the current library's rows are not carried over.
        target.keys().asSequence().toList().filter { target.opt(it) is JSONArray }.forEach { target.put(it, JSONArray()) }
        target.put("positions", convertPoints(source, "originalPositions"))
        target.put("bookmarks", convertPoints(source, "originalBookmarks"))
        val oldShelf = convertRows(source, "shelf")
        require(oldShelf.length() <= 10_000)
        val shelf = JSONArray()
        for (index in 0 until oldShelf.length()) {
            val row = oldShelf.getJSONObject(index)
            // Old boolean flags become 1 or 0, read is renamed manual_read, and a missing updated
            // value becomes 0.
            shelf.put(JSONObject()
                .put("slug", row.getString("slug"))
                .put("favorite", if (row.getBoolean("favorite")) 1 else 0)
                .put("queued", if (row.getBoolean("queued")) 1 else 0)
                .put("manual_read", if (row.getBoolean("read")) 1 else 0)
                .put("updated", row.optLong("updated")))
        }
        target.put("shelf", shelf)
        val converted = target.toString()
        full.preview(converted)
        return converted
    }

    private fun convertRows(source: JSONObject, name: String): JSONArray = source.optJSONArray(name) ?: JSONArray()
    /**
     * Each old point is tagged with mode and run "original"; getString and getInt throw on a
     * missing field, so one bad row aborts the whole conversion.
     */
    private fun convertPoints(source: JSONObject, name: String): JSONArray {
        val target = JSONArray()
        val rows = convertRows(source, name)
        require(rows.length() <= 10_000)
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            target.put(JSONObject().put("slug", row.getString("slug")).put("mode", "original")
                .put("edition", row.getString("edition")).put("run", "original")
                .put("fragment", row.getString("fragment")).put("offset", row.getInt("offset")).put("updated", row.optLong("updated")))
        }
        return target
    }
}
