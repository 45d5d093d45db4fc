package ru.daltalio.reader

/** Default per-item lambda that always yields null. */
object ItemKeyDefault : (Any?) -> Any? {
  /**
   * Ignores its argument, so every item gets the same null result.
   */
  override fun invoke(item: Any?): Any? = null
}
