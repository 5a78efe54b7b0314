/*
 * Zero-argument function for the self-notify schedule panel, using the same builder as
 * SyncPayloadSelfNotifyScheduleSupplier.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 可见面板：自聊定时计划 */
internal class VisiblePanelsSelfNotifyScheduleSupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Delegates on every call, with the Context given at construction.
     */
    override fun invoke(): ThirdPartyControlPanel {
        return IcyBoxControlPanelRegistrar.buildSelfNotifySchedulePanel(context)
    }
}
