/*
 * Bundles three permission flags and derives whether the popup can be shown.
 */
package com.obvimex.box.feature.notificationpopup.ui

internal data class NotificationPopupPermissionState(
    val hasOverlayPermission: Boolean,
    val hasNotificationListenerPermission: Boolean,
    val hasAppListPermission: Boolean
) {
    /**
     * The app-list flag plays no part in this check.
     */
    val canShowPopup: Boolean
        get() = hasOverlayPermission && hasNotificationListenerPermission
}
