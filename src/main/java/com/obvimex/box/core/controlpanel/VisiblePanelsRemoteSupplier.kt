/*
 * Zero-argument function for the remote panel, using the same builder as
 * SyncPayloadRemoteSupplier.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 可见面板：遥控器 */
internal class VisiblePanelsRemoteSupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Delegates on every call, with the Context given at construction.
     */
    override fun invoke(): ThirdPartyControlPanel {
        return IcyBoxControlPanelRegistrar.buildRemotePanel(context)
    }
}
