/*
 * Zero-argument function that supplies the haptic block panel for sync payloads.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 震动屏蔽同步载荷 */
internal class SyncPayloadHapticBlockSupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Each call delegates to the registrar with the Context captured at construction.
     */
    override fun invoke(): ThirdPartyControlPanel {
        return IcyBoxControlPanelRegistrar.buildHapticBlockPanel(context)
    }
}
