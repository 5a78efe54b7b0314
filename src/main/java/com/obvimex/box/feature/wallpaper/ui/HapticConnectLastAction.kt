/*
 * Reconnects the haptic session to the address held in the shared last-address state, which it
 * reads through hapticBlockLastAddress, then calls syncHapticBlockPanel.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.haptic.IcyHapticDeviceSession

internal class HapticConnectLastAction(
    private val context: Context,
    private val lastDeviceAddress: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val lastAddress = hapticBlockLastAddress(lastDeviceAddress)
        IcyHapticDeviceSession.connect(context, lastAddress)
        syncHapticBlockPanel(context)
    }
}
