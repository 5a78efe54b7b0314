/*
 * Holds two offset ratios and two scale factors for a phone screen area, with no range checks
 * until normalized() is called, which PhoneFrameTemplate does before using them.
 */
package com.obvimex.box.feature.screenshot

data class PhoneFrameScreenTuning(
    val offsetXRatio: Float = 0f,
    val offsetYRatio: Float = 0f,
    val widthScale: Float = 1f,
    val heightScale: Float = 1f
) {
    /**
     * Clamps each field on its own, so offsetXRatio 0.3 becomes 0.12 and widthScale 0.5 becomes
     * 0.75.
     */
    fun normalized(): PhoneFrameScreenTuning {
        return copy(
            offsetXRatio = offsetXRatio.coerceIn(MinOffsetRatio, MaxOffsetRatio),
            offsetYRatio = offsetYRatio.coerceIn(MinOffsetRatio, MaxOffsetRatio),
            widthScale = widthScale.coerceIn(MinScale, MaxScale),
            heightScale = heightScale.coerceIn(MinScale, MaxScale)
        )
    }

    companion object {
        val Default = PhoneFrameScreenTuning()
        const val MinOffsetRatio = -0.12f
        const val MaxOffsetRatio = 0.12f
        const val MinScale = 0.75f
        const val MaxScale = 1.35f
    }
}
