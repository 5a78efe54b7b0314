/*
 * Exposes the service's app-icon lookup as a plain function from a key to a drawable or null.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.graphics.drawable.Drawable

internal class AppIconResolver(private val service: NotificationPopupListenerService) : (String) -> Drawable? {
    override fun invoke(key: String): Drawable? = service.resolveAppIcon(key)
}
