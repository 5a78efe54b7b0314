/*
 * Eight ordered stack positions, from a hidden top slot through SELECTED down to a hidden bottom
 * slot.
 */
package com.obvimex.box.feature.notificationpopup.service

enum class NotificationStackSlot {
    HIDDEN_TOP,
    FAR_PREVIOUS,
    PREVIOUS,
    SELECTED,
    NEXT,
    FAR_NEXT,
    EXTRA_NEXT,
    HIDDEN_BOTTOM,
}
