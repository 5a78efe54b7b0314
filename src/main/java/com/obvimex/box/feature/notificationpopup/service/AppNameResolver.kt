/*
 * Exposes the service's app-name lookup as a plain function from a key to a name.
 */
package com.obvimex.box.feature.notificationpopup.service

internal class AppNameResolver(private val service: NotificationPopupListenerService) : (String) -> String {
    override fun invoke(key: String): String = service.resolveAppName(key)
}
