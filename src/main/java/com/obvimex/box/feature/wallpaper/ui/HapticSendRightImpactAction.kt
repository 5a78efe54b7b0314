/*
 * Sends a right-impact command through the shared haptic session using the stored context, then
 * calls syncHapticBlockPanel.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import com.obvimex.box.feature.haptic.IcyHapticDeviceSession

internal class HapticSendRightImpactAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        IcyHapticDeviceSession.sendRightImpact(context)
        syncHapticBlockPanel(context)
    }
}
