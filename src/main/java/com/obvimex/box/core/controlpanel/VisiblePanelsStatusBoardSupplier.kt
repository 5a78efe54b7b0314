/*
 * Zero-argument function for the status board panel, using the same builder as
 * SyncPayloadStatusBoardSupplier.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 可见面板：手机状态看板 */
internal class VisiblePanelsStatusBoardSupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Delegates on every call, with the Context given at construction.
     */
    override fun invoke(): ThirdPartyControlPanel {
        return IcyBoxControlPanelRegistrar.buildStatusBoardPanel(context)
    }
}
