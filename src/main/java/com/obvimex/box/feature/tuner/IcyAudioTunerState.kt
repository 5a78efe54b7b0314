package com.obvimex.box.feature.tuner

/**
 * What [IcyAudioTuner] reads back from the global equalizer: the on/off flag, whether the device
 * offers the effect, its level range in millibels, its bands and a status line.
 */
data class IcyAudioTunerState(
    val enabled: Boolean,
    val supported: Boolean,
    val minLevelMb: Int,
    val maxLevelMb: Int,
    val bands: List<IcyAudioTunerBand>,
    val statusText: String
)
