/*
 * Pairs one power reading in watts with the time, in milliseconds, when it was taken.
 */
package com.obvimex.box.feature.battery

data class BatteryPowerSample(
    val sampledAtMillis: Long,
    val powerWatts: Float
)
