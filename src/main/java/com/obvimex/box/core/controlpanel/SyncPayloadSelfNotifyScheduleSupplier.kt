/*
 * Zero-argument function that supplies the self-notify schedule panel for sync payloads.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 自聊定时计划同步载荷 */
internal class SyncPayloadSelfNotifyScheduleSupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Each call delegates to the registrar with the Context captured at construction, nothing
     * cached here.
     */
    override fun invoke(): ThirdPartyControlPanel {
        return IcyBoxControlPanelRegistrar.buildSelfNotifySchedulePanel(context)
    }
}
