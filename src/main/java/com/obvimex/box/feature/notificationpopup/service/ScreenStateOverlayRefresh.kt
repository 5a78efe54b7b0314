/*
 * Resyncs notifications from the system and redraws the overlays without animation, skipping both
 * when overlays should not render.
 */
package com.obvimex.box.feature.notificationpopup.service

internal suspend fun NotificationPopupListenerService.refreshOverlaysOnScreenState() {
    if (!shouldRenderOverlays()) return
    syncNotificationsFromSystem()
    renderOverlayState(animated = false)
}
