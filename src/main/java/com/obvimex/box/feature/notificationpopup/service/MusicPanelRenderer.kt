/*
 * Renders the music control page for the built-in panel renderer contract by delegating to the
 * service's music panel. The control item argument is never read.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.view.View
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem

internal class MusicPanelRenderer(
    private val service: NotificationPopupListenerService
) : NotificationPopupListenerService.BuiltinPanelRenderer {
    override fun create(item: NotificationSystemControlItem, visualStyle: NotificationPopupVisualStyle): View =
        service.musicPanel.createControlPage(visualStyle)
}
