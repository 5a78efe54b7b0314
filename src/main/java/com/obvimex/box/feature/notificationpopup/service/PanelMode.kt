/*
 * Two modes a panel can be in: notifications or music.
 */
package com.obvimex.box.feature.notificationpopup.service

enum class PanelMode {
    NOTIFICATIONS,
    MUSIC,
}
