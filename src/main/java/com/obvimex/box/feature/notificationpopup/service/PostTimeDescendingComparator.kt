/*
 * Orders notifications newest first by their post time.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.service.notification.StatusBarNotification

import kotlin.comparisons.compareValues

private class PostTimeDescendingComparator : Comparator<StatusBarNotification> {
    override fun compare(
        left: StatusBarNotification,
        right: StatusBarNotification
    ): Int {
        // The arguments are swapped to reverse natural order: postTime 200 sorts before 100.
        return compareValues(right.postTime, left.postTime)
    }
}
