/*
 * Connects the haptic session to the chosen device's address, stores that address as the last-used
 * one, then calls syncHapticBlockPanel.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.haptic.IcyHapticDevice
import com.obvimex.box.feature.haptic.IcyHapticDeviceSession

internal class HapticConnectDeviceAction(
    private val context: Context,
    private val device: IcyHapticDevice,
    private val lastDeviceAddress: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val address = device.address
        IcyHapticDeviceSession.connect(context, address)
        // This stores the address in the shared last-address state, where HapticConnectLastAction
        // can read it back later.
        setHapticBlockLastAddress(lastDeviceAddress, address)
        syncHapticBlockPanel(context)
    }
}
