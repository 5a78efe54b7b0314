/*
 * Name and address pair describing one bonded device for the UI.
 */
package com.obvimex.box.feature.bluetooth.ui

internal data class BondedDeviceUi(
    val name: String,
    val address: String
)
