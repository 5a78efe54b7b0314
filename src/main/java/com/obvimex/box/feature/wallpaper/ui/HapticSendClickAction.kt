/*
 * Sends a click command through the shared haptic session using the stored context, then calls
 * syncHapticBlockPanel.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import com.obvimex.box.feature.haptic.IcyHapticDeviceSession

internal class HapticSendClickAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        IcyHapticDeviceSession.sendClick(context)
        syncHapticBlockPanel(context)
    }
}
