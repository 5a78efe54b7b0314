/*
 * Wraps the service's secondary text color lookup as a function from visual style to a color Int.
 * It is the counterpart of the primary text color provider.
 */
package com.obvimex.box.feature.notificationpopup.service

import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle

internal class SecondaryTextColorProvider(
    private val service: NotificationPopupListenerService
) : (NotificationPopupVisualStyle) -> Int {
    override fun invoke(visualStyle: NotificationPopupVisualStyle): Int =
        with(service) { service.secondaryTextColor(visualStyle) }
}
