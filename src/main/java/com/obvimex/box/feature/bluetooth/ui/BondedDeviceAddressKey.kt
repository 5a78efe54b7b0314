/*
 * Sort key that orders bonded devices by their address string.
 */
package com.obvimex.box.feature.bluetooth.ui

private object BondedDeviceAddressKey : (BondedDeviceUi) -> Comparable<*> {

    override fun invoke(it: BondedDeviceUi) = it.address

}
