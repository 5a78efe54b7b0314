/*
 * Refreshes the overlay in the same order as foreground recovery: invalidate the cache, rebind the
 * views, resync, then render.
 */
package com.obvimex.box.feature.notificationpopup.service

internal suspend fun NotificationPopupListenerService.requestOverlayRefresh() {
    invalidateControlPoolCache()
    rebindPanelViewReferences(activePanelView() ?: panelView ?: panelDialogView)
    syncNotificationsFromSystem()
    renderOverlayState(false)
}
