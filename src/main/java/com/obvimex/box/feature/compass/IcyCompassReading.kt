package com.obvimex.box.feature.compass

import kotlin.math.abs

internal data class IcyCompassReading(
    val azimuthDegrees: Float,
    val pitchDegrees: Float,
    val rollDegrees: Float,
    val accuracy: Int
) {
    /**
     * toInt truncates, so 359.9 shows as 359.
     */
    val headingText: String
        get() = "${azimuthDegrees.toInt()}° ${directionLabel(azimuthDegrees)}"

    val levelText: String
        get() = "俯仰 %.1f° / 横滚 %.1f°".format(pitchDegrees, rollDegrees)

    /**
     * Counts as level only when both angles are within ±2°.
     */
    val isLevel: Boolean
        get() = abs(pitchDegrees) <= 2f && abs(rollDegrees) <= 2f
}
