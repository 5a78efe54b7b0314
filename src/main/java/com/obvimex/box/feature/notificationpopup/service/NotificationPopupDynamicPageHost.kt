/*
 * Declares what a dynamic page needs from the popup hosting it: dp-to-pixel sizing, text colors
 * and card backgrounds for a NotificationPopupVisualStyle, builders for placeholder, app-icon and
 * system-panel grid views, and actions for collapsing, haptics, launching a package and opening
 * usage-access settings. The host implements all of it, and the interface sets no state and no
 * call order.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.graphics.drawable.Drawable
import android.view.View

import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle

internal interface NotificationPopupDynamicPageHost {
    fun dp(value: Int): Int

    fun primaryTextColor(style: NotificationPopupVisualStyle): Int

    fun secondaryTextColor(style: NotificationPopupVisualStyle): Int

    fun createContentCardBackground(style: NotificationPopupVisualStyle): Drawable

    fun createMusicCardBackground(style: NotificationPopupVisualStyle): Drawable

    /**
     * onClick defaults to null, so a placeholder can be built with no tap handler.
     */
    fun createReservedPanelPlaceholder(
        title: String,
        description: String,
        visualStyle: NotificationPopupVisualStyle,
        onClick: (() -> Unit)? = null,
    ): View

    fun createPlainAppIconContainer(
        icon: Drawable?,
        containerSizeDp: Int,
        iconSizeDp: Int,
        onClick: (() -> Unit)? = null,
    ): View

    /**
     * Takes cell views that are already built, such as those from createSystemPanelGridCell, and
     * returns one View for the row.
     */
    fun createSystemPanelGridRow(cells: List<View>): View

    fun createSystemPanelGridCell(
        visualStyle: NotificationPopupVisualStyle,
        title: String,
        value: String,
        onClick: (() -> Unit)? = null,
    ): View

    fun collapseToBar()

    /**
     * view may be null, and useVibratorOnly is true when the caller passes only the view.
     */
    fun performPanelTickHaptic(view: View?, useVibratorOnly: Boolean = true)

    fun launchRecentTask(packageName: String): Boolean

    fun launchPackageInSmallWindow(packageName: String): Boolean

    fun openUsageAccessSettings()
}
