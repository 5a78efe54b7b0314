/*
 * Pairs a view with the NotificationStackSlot it targets.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.view.View

internal data class NotificationAnimatedCard(
    val view: View,
    val targetSlot: NotificationStackSlot
)
