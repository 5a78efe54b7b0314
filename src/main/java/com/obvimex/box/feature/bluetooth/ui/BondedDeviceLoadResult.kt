/*
 * Pairs loaded bonded devices with an optional error text, null by default.
 */
package com.obvimex.box.feature.bluetooth.ui

internal data class BondedDeviceLoadResult(
    val devices: List<BondedDeviceUi>,
    val errorMessage: String? = null
)
