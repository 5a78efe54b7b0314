/*
 * Maps a value to a sparkline tick by its position between min and min plus range, and clamps
 * values outside that span to the first or last tick.
 */
package com.obvimex.box.core.controlpanel

internal class SparklineGlyph(
    private val min: Float,
    private val range: Float,
    private val ticks: List<String>
) : (Float) -> CharSequence {
    override fun invoke(value: Float): CharSequence {
        // For example, with min 0, range 10 and five ticks, the value 5 gives 0.5 × 4 = index 2.
        val index = (((value - min) / range) * ticks.lastIndex).toInt().coerceIn(0, ticks.lastIndex)
        return ticks[index]
    }
}
