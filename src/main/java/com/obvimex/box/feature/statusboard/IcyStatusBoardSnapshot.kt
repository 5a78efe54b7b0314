/*
 * Holds the display values from one status read, stamped with the wall-clock time at construction.
 */
package com.obvimex.box.feature.statusboard

data class IcyStatusBoardSnapshot(
    val cpuFrequencyText: String,
    val gpuFrequencyText: String,
    val memoryText: String,
    val memoryUsedPercent: Int,
    val boardTemperatureText: String,
    val batteryTemperatureText: String,
    val sampledAtMillis: Long = System.currentTimeMillis(),
)
