/*
 * Zero-argument function that supplies the compass panel for sync payloads.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 数字指南针同步载荷 */
internal class SyncPayloadCompassSupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Each call delegates to the registrar with the Context captured at construction.
     */
    override fun invoke(): ThirdPartyControlPanel {
        return IcyBoxControlPanelRegistrar.buildCompassPanel(context)
    }
}
