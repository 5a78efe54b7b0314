/*
 * Zero-argument function for the clipboard panel, using the same builder as
 * SyncPayloadClipboardSupplier.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 可见面板：剪切板服务 */
internal class VisiblePanelsClipboardSupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Delegates on every call, with the Context given at construction.
     */
    override fun invoke(): ThirdPartyControlPanel {
        return IcyBoxControlPanelRegistrar.buildClipboardPanel(context)
    }
}
