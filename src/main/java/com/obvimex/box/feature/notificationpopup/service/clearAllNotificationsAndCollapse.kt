/*
 * Clears all notifications in timed steps: a stagger wait, a collapse to the bar, a collapse wait,
 * then the final clear.
 */
package com.obvimex.box.feature.notificationpopup.service

import kotlinx.coroutines.delay

internal suspend fun NotificationPopupListenerService.clearAllNotificationsAndCollapse(
    lastIndex: Int,
    closeStaggerMs: Long,
    expandedToBarMs: Long
) {
    // A lastIndex of 3 with a 50 ms stagger waits 150 ms; a negative index waits 0.
    delay(lastIndex.coerceAtLeast(0) * closeStaggerMs)
    collapseToBar()
    // Always waits at least 280 ms: an expandedToBarMs of 200 gives 240 + 40.
    delay(maxOf(expandedToBarMs, 240L) + 40L)
    finalizeClearAllNotifications()
}
