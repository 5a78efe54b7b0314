/*
 * Disconnects the shared haptic session, then calls syncHapticBlockPanel with the stored context;
 * it is meant to be used as a no-argument callback.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import com.obvimex.box.feature.haptic.IcyHapticDeviceSession

internal class HapticDisconnectAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        IcyHapticDeviceSession.disconnect()
        syncHapticBlockPanel(context)
    }
}
