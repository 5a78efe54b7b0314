/*
 * Declares what the extended panels need from their host: a Context, a CoroutineScope, the
 * PackageManager, and helpers for sizing, three text-color levels, card backgrounds, placeholder
 * views, launching a package, collapsing and resolving an app name. Many members match the
 * dynamic-page host. This one adds the scope, the package manager, the tertiary color, the classic
 * card and the name lookup, so panels built on it can run coroutines and query packages
 * themselves.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View

import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle

import kotlinx.coroutines.CoroutineScope

internal interface NotificationPopupExtendedPanelsHost {
    val context: Context
    val serviceScope: CoroutineScope
    val packageManager: PackageManager

    fun dp(value: Int): Int

    fun primaryTextColor(style: NotificationPopupVisualStyle): Int

    fun secondaryTextColor(style: NotificationPopupVisualStyle): Int

    fun tertiaryTextColor(style: NotificationPopupVisualStyle): Int

    fun createContentCardBackground(style: NotificationPopupVisualStyle): Drawable

    fun createMusicCardBackground(style: NotificationPopupVisualStyle): Drawable

    /**
     * Callers that pass only fillColor get a 22 dp corner radius and a stroke color built by
     * Color.parseColor from the default string.
     */
    fun createClassicCardBackground(
        fillColor: Int,
        strokeColor: Int = Color.parseColor("#14000000"),
        cornerRadiusDp: Int = 22,
    ): GradientDrawable

    fun createReservedPanelPlaceholder(
        title: String,
        description: String,
        visualStyle: NotificationPopupVisualStyle,
        onClick: (() -> Unit)? = null,
    ): View

    fun launchRecentTask(packageName: String): Boolean

    fun collapseToBar()

    /**
     * Takes a package name and returns a String label for it.
     */
    fun resolveAppName(packageName: String): String
}
