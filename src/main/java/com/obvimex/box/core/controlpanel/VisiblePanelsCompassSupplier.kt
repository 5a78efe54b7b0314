/*
 * Zero-argument function for the compass panel, using the same builder as
 * SyncPayloadCompassSupplier.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 可见面板：数字指南针 */
internal class VisiblePanelsCompassSupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Delegates on every call, with the Context given at construction.
     */
    override fun invoke(): ThirdPartyControlPanel {
        return IcyBoxControlPanelRegistrar.buildCompassPanel(context)
    }
}
