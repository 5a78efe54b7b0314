/*
 * Zero-argument function for the audio tuner panel, using the same builder as
 * SyncPayloadAudioTunerSupplier.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

/** 可见面板：音频调音台 */
internal class VisiblePanelsAudioTunerSupplier(
    private val context: Context
) : () -> ThirdPartyControlPanel {

    /**
     * Delegates on every call, with the Context given at construction.
     */
    override fun invoke(): ThirdPartyControlPanel {
        return IcyBoxControlPanelRegistrar.buildAudioTunerPanel(context)
    }
}
