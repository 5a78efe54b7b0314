/*
 * Carries one notification's key, source package and app name, text, icon, tap intent and post
 * time; title, message, icon and intent may each be null.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.app.PendingIntent
import android.graphics.drawable.Drawable

data class OverlayNotificationItem(
    val key: String,
    val packageName: String,
    val appName: String,
    val title: String?,
    val message: String?,
    val icon: Drawable?,
    val openIntent: PendingIntent?,
    val postedAt: Long,
)
