/*
 * Maps a position inside one text block to a whole-book percentage through the block's start and
 * finish fractions. create builds a frame from the previous frame or a ReadingWindow, json stores
 * it, and parse restores it only if the text hash still matches.
 */
package ru.daltalio.reader

import org.json.JSONObject
import kotlin.math.floor
import kotlin.ranges.coerceIn

// Доля книги, которую занимает блок текста. Хеш текста проверяется, чтобы изменённый файл не унаследовал чужой процент.
data class ReadingProgressFrame(
  val start: Double,
  val finish: Double,
  val textHash: String,
  val pending: Boolean = false,
) {
  fun percent(offset: Int, length: Int, complete: Boolean, lastPage: Boolean): Int {
    if (complete && lastPage) return 100
    // Offset is clamped into the block: offset 50 of 100 with start 0.2 and finish 0.6 gives 0.2 +
    // 0.4 × 0.5, floored to 40.
    val local = if (length > 0) offset.coerceIn(0, length).toDouble() / length else 0.0
    // Capped at 99, so only a complete read on the last page reports 100.
    return floor(100.0 * (start + (finish - start) * local)).toInt().coerceIn(0, 99)
  }
  fun json(): JSONObject = JSONObject().put("schema", 1).put("start", start).put("finish", finish).put("textHash", textHash).put("pending", pending)

  companion object {
    fun parse(raw: JSONObject?, text: String): ReadingProgressFrame? = runCatching {
      val value = raw ?: return null
      require(value.getInt("schema") == 1)
      val start = value.getDouble("start")
      val finish = value.getDouble("finish")
      val hash = value.getString("textHash")
      // Any failed check or missing key makes parse return null.
      require(start.isFinite() && finish.isFinite() && start in 0.0..finish && finish <= 1.0)
      require(hash == ContentParser.sha256(text.toByteArray(Charsets.UTF_8)))
      ReadingProgressFrame(start, finish, hash, value.optBoolean("pending"))
    }.getOrNull()

    fun create(text: String, window: ReadingWindow?, previous: ReadingProgressFrame?, sameBlock: Boolean, pending: Boolean, reuse: Boolean = true): ReadingProgressFrame? {
      val hash = ContentParser.sha256(text.toByteArray(Charsets.UTF_8))
      if (sameBlock && previous?.textHash == hash && previous.pending == pending && reuse) return previous
      val start = when {
        previous != null -> if (sameBlock) previous.start else previous.finish
        window == null -> return null
        else -> window.before.toDouble() / (window.before + text.length + window.remaining).coerceAtLeast(1)
      }
      // A pending frame has zero width, ending where it starts.
      if (pending) return ReadingProgressFrame(start, start, hash, true)
      window ?: return null
      // The block's share of what remains: length 100 with 300 remaining gives 0.25, so start 0.25
      // ends at 0.4375.
      val local = text.length.toDouble() / (text.length + window.remaining).coerceAtLeast(1)
      return ReadingProgressFrame(start, (start + (1 - start) * local).coerceIn(start, 1.0), hash)
    }
  }
}
