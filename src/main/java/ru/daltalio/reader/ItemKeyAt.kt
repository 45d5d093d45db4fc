package ru.daltalio.reader

/** Maps LazyColumn slot index to stable key via caller lambda. */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  /**
   * i must index into items; otherwise items[i] throws IndexOutOfBoundsException.
   */
  override fun invoke(i: Int): Any? = key(items[i])
}

private class ItemKeyAtAlt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must be within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
