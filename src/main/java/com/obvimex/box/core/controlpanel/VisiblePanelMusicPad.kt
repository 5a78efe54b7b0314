/*
 * Builds the music pad panel only when invoked, by calling the registrar with the stored context.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

internal class VisiblePanelMusicPad(
    private val context: Context
) : () -> ThirdPartyControlPanel {
    override fun invoke(): ThirdPartyControlPanel = IcyBoxControlPanelRegistrar.buildMusicPadPanel(context)
}
