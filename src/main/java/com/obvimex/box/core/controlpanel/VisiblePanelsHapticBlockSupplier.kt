/*
 * Zero-argument function for the haptic block panel, using the same builder as
 * SyncPayloadHapticBlockSupplier.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 可见面板：震动屏蔽 */
internal class VisiblePanelsHapticBlockSupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Delegates on every call, with the Context given at construction.
     */
    override fun invoke(): ThirdPartyControlPanel {
        return IcyBoxControlPanelRegistrar.buildHapticBlockPanel(context)
    }
}
