/*
 * Rebuilds the overlay when the app returns to the foreground. It drops cached controls, rebinds
 * the panel views, resyncs notifications, then re-renders.
 */
package com.obvimex.box.feature.notificationpopup.service

internal suspend fun NotificationPopupListenerService.recoverOverlayOnAppForeground() {
    invalidateControlPoolCache()
    rebindPanelViewReferences(activePanelView()?: panelView?: panelDialogView)
    syncNotificationsFromSystem()
    renderOverlayState(false)
}
