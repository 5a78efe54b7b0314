/*
 * Lists two picker modes, FILTER and PANEL_SHORTCUTS, carrying no data.
 */
package com.obvimex.box.feature.notificationpopup.ui

internal enum class NotificationPopupPickerMode {
    FILTER,
    PANEL_SHORTCUTS
}
