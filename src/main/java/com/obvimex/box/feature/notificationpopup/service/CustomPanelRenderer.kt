/*
 * Builds the page view for a custom panel control item. It keeps only a service reference and
 * hands the whole item, with the visual style, to the service's extended panel builder.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.view.View
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem

internal class CustomPanelRenderer(
    private val service: NotificationPopupListenerService
) : NotificationPopupListenerService.BuiltinPanelRenderer {
    override fun create(item: NotificationSystemControlItem, visualStyle: NotificationPopupVisualStyle): View =
        service.extendedPanels.createCustomPanelControlPage(item, visualStyle)
}
