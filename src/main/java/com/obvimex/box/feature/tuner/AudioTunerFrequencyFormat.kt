/*
 * Shows frequencies under 1000 as hertz, otherwise as kilohertz: 1500 gives "1.5 kHz", 12000 gives
 * "12 kHz".
 */
package com.obvimex.box.feature.tuner

import kotlin.math.roundToInt

fun formatFrequency(frequencyHz: Int): String {
    if (frequencyHz < 1000) return "$frequencyHz Hz"
    val kHz = frequencyHz / 1000f
    return if (kHz >= 10f || kHz.roundToInt().toFloat() == kHz) {
        "${kHz.roundToInt()} kHz"
    } else {
        String.format("%.1f kHz", kHz)
    }
}
