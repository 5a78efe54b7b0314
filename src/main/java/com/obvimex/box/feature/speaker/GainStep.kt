package com.obvimex.box.feature.speaker

import androidx.compose.runtime.MutableFloatState
import kotlin.math.roundToInt

internal class GainStep(
    private val gain: MutableFloatState,
) : (Float) -> Unit {
    /**
     * Example: 1.13 times 4 is 4.52, which rounds to 5, giving 1.25.
     */
    override fun invoke(value: Float) {
        // Snap the slider value to steps of 0.25.
        gain.floatValue = (value * 4f).roundToInt() / 4f
    }
}
