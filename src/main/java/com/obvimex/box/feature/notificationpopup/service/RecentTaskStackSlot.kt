/*
 * Card positions in the stack, ordered top to bottom around SELECTED.
 */
package com.obvimex.box.feature.notificationpopup.service

internal enum class RecentTaskStackSlot {
    HIDDEN_TOP,
    FAR_PREVIOUS,
    PREVIOUS,
    SELECTED,
    NEXT,
    FAR_NEXT,
    HIDDEN_BOTTOM
}
