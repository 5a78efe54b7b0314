/*
 * Zero-argument function that supplies the speed test history panel for sync payloads.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 测速历史记录同步载荷 */
internal class SyncPayloadSpeedTestHistorySupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Each call delegates to the registrar with the Context captured at construction, nothing
     * cached here.
     */
    override fun invoke(): ThirdPartyControlPanel {
        return IcyBoxControlPanelRegistrar.buildSpeedTestHistoryPanel(context)
    }
}
