/*
 * Holds one band's index, center in hertz and gain in millibels; 250 mB shows as 2.5 dB.
 */
package com.obvimex.box.feature.tuner

/**
 * One hardware equalizer band.
 */
data class IcyAudioTunerBand(
    val index: Int,
    val centerFrequencyHz: Int,
    val levelMb: Int
) {
    val frequencyLabel: String
        get() = formatFrequency(centerFrequencyHz)
    val levelDb: Float
        get() = levelMb / 100f
}
