/*
 * Zero-argument function for the gallery panel, using the same builder as
 * SyncPayloadGallerySupplier.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 可见面板：图库 */
internal class VisiblePanelsGallerySupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Delegates on every call, with the Context given at construction.
     */
    override fun invoke(): ThirdPartyControlPanel {
        return IcyBoxControlPanelRegistrar.buildGalleryPanel(context)
    }
}
