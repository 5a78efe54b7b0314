/*
 * Immutable data class carrying a device's name, address and rssi value.
 */
package com.obvimex.box.feature.haptic

data class IcyHapticDevice(
    val name: String,
    val address: String,
    val rssi: Int
)
