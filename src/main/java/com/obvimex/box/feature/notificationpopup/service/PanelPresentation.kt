/*
 * Two ways a panel can be presented: full or as a transient notification.
 */
package com.obvimex.box.feature.notificationpopup.service

enum class PanelPresentation {
    FULL,
    TRANSIENT_NOTIFICATION,
}
