/*
 * Predicate keeping only notifications posted by the given package, matched by exact string
 * equality.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.service.notification.StatusBarNotification

private class PackageNameNotificationFilter(
    private val packageName: String
) : (StatusBarNotification) -> Boolean {
    override fun invoke(sbn: StatusBarNotification): Boolean {
        return sbn.packageName == packageName
    }
}
