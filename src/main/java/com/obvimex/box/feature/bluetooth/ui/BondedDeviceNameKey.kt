/*
 * Sort key that compares device names case-insensitively through their lowercased form.
 */
package com.obvimex.box.feature.bluetooth.ui

private object BondedDeviceNameKey : (BondedDeviceUi) -> Comparable<*> {

    override fun invoke(it: BondedDeviceUi) = it.name.lowercase()

}
