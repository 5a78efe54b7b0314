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

/**
 * Eight-point direction for an azimuth in [0, 360): each label covers 45°, centred on its
 * direction, so 22.5 already counts as 东北 and 337.5 as 北 again.
 */
internal fun directionLabel(azimuthDegrees: Float): String {
    val labels = arrayOf("北", "东北", "东", "东南", "南", "西南", "西", "西北")
    val index = ((((azimuthDegrees % 360f) + 360f) % 360f + 22.5f) / 45f).toInt() % labels.size
    return labels[index]
}
