/*
 * Zero-argument function for the speed test history panel, using the same builder as
 * SyncPayloadSpeedTestHistorySupplier.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 可见面板：测速历史记录 */
internal class VisiblePanelsSpeedTestHistorySupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Delegates on every call, with the Context given at construction.
     */
    override fun invoke(): ThirdPartyControlPanel = IcyBoxControlPanelRegistrar.buildSpeedTestHistoryPanel(
        context
    )
}
