/*
 * Adapts the service's music card background builder into a plain function from visual style to
 * Drawable, so callers can hold it as a lambda.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.graphics.drawable.Drawable
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle

internal class MusicCardBackgroundProvider(
    private val service: NotificationPopupListenerService
) : (NotificationPopupVisualStyle) -> Drawable {
    override fun invoke(visualStyle: NotificationPopupVisualStyle): Drawable =
        with(service) { service.createMusicCardBackground(visualStyle) }
}
