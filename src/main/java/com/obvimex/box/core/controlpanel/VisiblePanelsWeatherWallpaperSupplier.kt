/*
 * Zero-argument function for the weather wallpaper panel, using the same builder as
 * SyncPayloadWeatherWallpaperSupplier.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 可见面板：天气壁纸 */
internal class VisiblePanelsWeatherWallpaperSupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Delegates on every call, with the Context given at construction.
     */
    override fun invoke(): ThirdPartyControlPanel {
        return IcyBoxControlPanelRegistrar.buildWeatherWallpaperPanel(context)
    }
}
