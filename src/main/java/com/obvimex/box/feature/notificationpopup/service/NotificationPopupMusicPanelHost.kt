/*
 * Declares what the music panel needs from its owner: system services, a handler for media work,
 * snapshots of active notifications, app name and icon lookup, card, button and text styling, and
 * navigation such as collapsing or launching a destination. The panel pulls services and helpers
 * through these members and reports back through onMediaStateChanged.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.os.Handler
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.view.View

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.notificationpopup.data.model.MusicVisualizerStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle

interface NotificationPopupMusicPanelHost {
    val context: Context
    val packageManager: PackageManager
    val preferencesManager: SharedPreferencesManager
    val service: NotificationListenerService
    val audioManager: AudioManager
    val mediaSessionManager: MediaSessionManager
    val mediaHandler: Handler

    fun activeNotificationsSnapshot(): List<StatusBarNotification>

    fun dp(value: Int): Int

    fun resolveAppName(packageName: String): String

    fun resolveAppIcon(packageName: String): Drawable

    fun currentMusicVisualizerStyle(): MusicVisualizerStyle

    fun createMusicCardBackground(style: NotificationPopupVisualStyle): Drawable

    fun createControlButtonBackground(
        style: NotificationPopupVisualStyle,
        enabled: Boolean,
        highlighted: Boolean
    ): Drawable

    fun primaryTextColor(style: NotificationPopupVisualStyle): Int

    fun secondaryTextColor(style: NotificationPopupVisualStyle): Int

    /**
     * The default stroke #14000000 is black at alpha 0x14, about 8% opacity, and the default
     * corner radius is 22dp; callers may override either.
     */
    fun createClassicCardBackground(
        fillColor: Int,
        strokeColor: Int = Color.parseColor("#14000000"),
        cornerRadiusDp: Int = 22
    ): GradientDrawable

    fun collapseToBar()

    /**
     * The open intent is nullable, so the package name is the only input always present.
     */
    fun launchNotificationDestination(
        packageName: String,
        openIntent: PendingIntent?
    ): Boolean

    /**
     * The icon is non-null here, unlike the notifications host's version, while the fallback icon
     * and click handler default to null.
     */
    fun createPlainAppIconContainer(
        icon: Drawable,
        containerSizeDp: Int,
        iconSizeDp: Int,
        fallbackIcon: Drawable? = null,
        onClick: (() -> Unit)? = null
    ): View

    fun onMediaStateChanged()
}
