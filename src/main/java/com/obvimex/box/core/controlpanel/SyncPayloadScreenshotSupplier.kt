/*
 * Zero-argument function that supplies the screenshot panel for sync payloads.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 截屏服务同步载荷 */
internal class SyncPayloadScreenshotSupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Each call delegates to the registrar with the Context captured at construction.
     */
    override fun invoke(): ThirdPartyControlPanel {
        return IcyBoxControlPanelRegistrar.buildScreenshotPanel(context)
    }
}
