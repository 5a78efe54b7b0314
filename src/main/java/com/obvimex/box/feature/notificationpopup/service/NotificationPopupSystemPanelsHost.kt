/*
 * Defines what the system panels need from their owner: a context, stored preferences, an audio
 * manager, dp conversion, style-based colors and backgrounds, builders for grid rows and cells, a
 * device power snapshot and a way to collapse the popup to its bar. The panels call these members
 * directly and keep no state of their own.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.content.Context
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.view.View
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle

internal interface NotificationPopupSystemPanelsHost {
    val context: Context
    val preferencesManager: SharedPreferencesManager
    val audioManager: AudioManager

    fun dp(value: Int): Int
    fun primaryTextColor(style: NotificationPopupVisualStyle): Int
    fun tertiaryTextColor(style: NotificationPopupVisualStyle): Int
    fun createContentCardBackground(style: NotificationPopupVisualStyle): Drawable
    fun createMusicCardBackground(style: NotificationPopupVisualStyle): Drawable
    fun createControlButtonBackground(
        style: NotificationPopupVisualStyle,
        enabled: Boolean,
        highlighted: Boolean
    ): Drawable
    fun createSystemPanelGridRow(cells: List<View?>): View
    /**
     * The panels pass onClick only for the wallpaper cell, and all other cells rely on the null
     * default.
     */
    fun createSystemPanelGridCell(
        visualStyle: NotificationPopupVisualStyle,
        title: String,
        value: String?,
        onClick: (() -> Unit)? = null
    ): View
    fun resolveDevicePowerSnapshot(): DevicePowerSnapshot
    fun collapseToBar()
}
