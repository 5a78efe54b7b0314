/*
 * Groups battery level, status, power, voltage, current and headset battery readings, each held as
 * a string.
 */
package com.obvimex.box.feature.notificationpopup.service

internal data class DevicePowerSnapshot(
    val batteryLevel: String,
    val status: String,
    val power: String,
    val voltage: String,
    val current: String,
    val headsetBattery: String
)
