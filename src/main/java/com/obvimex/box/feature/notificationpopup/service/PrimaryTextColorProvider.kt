/*
 * Exposes the service's primary text color lookup as a function from visual style to a color Int,
 * holding no state beyond the service.
 */
package com.obvimex.box.feature.notificationpopup.service

import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle

internal class PrimaryTextColorProvider(
    private val service: NotificationPopupListenerService
) : (NotificationPopupVisualStyle) -> Int {
    override fun invoke(visualStyle: NotificationPopupVisualStyle): Int =
        with(service) { service.primaryTextColor(visualStyle) }
}
