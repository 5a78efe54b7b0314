/*
 * Toggles scanning on the haptic session: it reads isScanning from the observed state via
 * hapticBlockState, then either stops or starts a scan.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.State
import com.obvimex.box.feature.haptic.IcyHapticDeviceSession
import com.obvimex.box.feature.haptic.IcyHapticState

internal class HapticScanToggleAction(
    private val context: Context,
    private val state: State<IcyHapticState>
) : () -> Unit {
    override fun invoke() {
        val scanning = hapticBlockState(state).isScanning
        // Unlike the other haptic actions, neither branch is followed by a call to
        // syncHapticBlockPanel.
        if (scanning) {
            IcyHapticDeviceSession.stopScan()
        } else {
            IcyHapticDeviceSession.startScan(context)
        }
    }
}
