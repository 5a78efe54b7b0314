/*
 * Maps a bonded device to its address, returned typed as Any.
 */
package com.obvimex.box.feature.bluetooth.ui

private object BondedDeviceAddressSelector : (BondedDeviceUi) -> Any {
    override fun invoke(device: BondedDeviceUi): Any = device.address
}
