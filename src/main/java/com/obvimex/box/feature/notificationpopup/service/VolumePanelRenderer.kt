/*
 * Builds the volume control page through the service's system panels helper. The control item
 * argument is not read, so only the visual style shapes the call.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.view.View
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem

internal class VolumePanelRenderer(
    private val service: NotificationPopupListenerService
) : NotificationPopupListenerService.BuiltinPanelRenderer {
    override fun create(item: NotificationSystemControlItem, visualStyle: NotificationPopupVisualStyle): View =
        service.systemPanels.createVolumeControlPage(visualStyle)
}
