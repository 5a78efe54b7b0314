/*
 * Supplies panel templates with the caller's context and dp helper, plus a card background and
 * primary and secondary text colours chosen per visual style.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.content.Context
import android.graphics.drawable.Drawable
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle

internal interface NotificationPopupBuiltinPanelTemplateHost {
    val context: Context

    fun dp(value: Int): Int

    fun createMusicCardBackground(style: NotificationPopupVisualStyle): Drawable

    fun primaryTextColor(style: NotificationPopupVisualStyle): Int

    fun secondaryTextColor(style: NotificationPopupVisualStyle): Int
}
