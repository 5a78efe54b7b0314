/*
 * Sort key where false precedes true, so named devices sort first.
 */
package com.obvimex.box.feature.bluetooth.ui

private object BondedDeviceBlankKey : (BondedDeviceUi) -> Comparable<*> {

    override fun invoke(it: BondedDeviceUi) = it.name.isBlank()

}
