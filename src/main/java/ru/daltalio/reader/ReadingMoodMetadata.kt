/*
 * Describes one book's reading mood; the label properties turn difficulty, intensity and pacing
 * into Russian display text.
 */
package ru.daltalio.reader

data class ReadingMoodMetadata(
  val slug: String,
  val canonical: String,
  val intents: Set<String>,
  val tone: String,
  val supportingTones: List<String>,
  val themes: List<String>,
  val difficulty: Int,
  val intensity: Int,
  val pacing: Int,
  val form: String,
  val explanation: String,
  val cautions: List<String>,
  val edition: String,
  val duration: MoodDuration?,
  val source: String,
  val reviewBasis: String,
  val reviewDate: String,
) {
  /**
   * Each scale runs 1 to 3 and picks list item value minus one, so intensity 2 gives the middle
   * label; other values throw.
   */
  val intensityLabel: String
    get() = listOf("Мягкое настроение", "Есть напряжённые эпизоды", "Эмоционально тяжёлое")[intensity - 1]
  val difficultyLabel: String
    get() = listOf("Несложное чтение", "Требует внимания", "Вдумчивое чтение")[difficulty - 1]
  val pacingLabel: String
    get() = listOf("Неспешный ритм", "Умеренный ритм", "Динамичное чтение")[pacing - 1]
}
