/*
 * Turns a system control item into a device panel page. Only the item's devicePanel value and the
 * visual style reach the service's extended panel builder.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.view.View
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem

internal class DevicePanelRenderer(
    private val service: NotificationPopupListenerService
) : NotificationPopupListenerService.BuiltinPanelRenderer {
    /**
     * Any other fields on the item are not read here.
     */
    override fun create(item: NotificationSystemControlItem, visualStyle: NotificationPopupVisualStyle): View =
        service.extendedPanels.createDevicePanelControlPage(item.devicePanel, visualStyle)
}
