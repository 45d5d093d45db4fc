/*
 * Returns the stored percent as a fraction: 45 gives 0.45.
 */
package ru.daltalio.reader

private class PercentProgress(
    private val percent: Int,
) : () -> Float {
    override fun invoke(): Float = percent / 100f
}
