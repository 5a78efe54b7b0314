/*
 * Zero-argument function for the NFC wallpaper panel, using the same builder as
 * SyncPayloadNfcWallpaperSupplier.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 可见面板：NFC 壁纸 */
internal class VisiblePanelsNfcWallpaperSupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Delegates on every call, with the Context given at construction.
     */
    override fun invoke(): ThirdPartyControlPanel {
        return IcyBoxControlPanelRegistrar.buildNfcWallpaperPanel(context)
    }
}
