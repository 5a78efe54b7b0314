/*
 * Pairs a card view with the stack slot it is animating toward.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.view.View

internal data class RecentTaskAnimatedCard(
    val view: View,
    val targetSlot: RecentTaskStackSlot
)
