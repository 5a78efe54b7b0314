/*
 * Suspends while the popup preference change is applied with the given enabled flag.
 */
package com.obvimex.box.feature.notificationpopup.service

internal suspend fun NotificationPopupListenerService.handlePopupPreferenceChangedBlock(enabled: Boolean) {
    applyPopupPreferenceChange(enabled)
}
