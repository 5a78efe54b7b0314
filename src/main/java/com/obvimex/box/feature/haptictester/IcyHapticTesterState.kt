/*
 * Snapshot that IcyHapticTester.state builds: vibrator support flags, clamped saved settings and a
 * status text.
 */
package com.obvimex.box.feature.haptictester

data class IcyHapticTesterState(
    val supported: Boolean,
    val amplitudeControl: Boolean,
    val waveformId: String,
    val powerPercent: Int,
    val durationMs: Int,
    val statusText: String
)
