/*
 * Declares the module-internal contract the notifications panel uses to reach its owner. It
 * exposes the layout the panel fills and the insertion-ordered notification map it shares. It also
 * supplies sizing and text palette helpers, several card backgrounds including a transient variant
 * that can use a window blur backdrop, and layout specs for transient previews and window bounds.
 * Actions cover dismissing, opening, launching in a small window, clearing, collapsing and
 * switching to the music panel.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout

import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupContainerStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle

import java.util.LinkedHashMap

internal interface NotificationPopupNotificationsPanelHost {
    val context: Context
    val notificationPanelHost: LinearLayout
    /**
     * As a LinkedHashMap, iteration follows insertion order, so anything built by walking it keeps
     * that order.
     */
    val overlayNotifications: LinkedHashMap<String, OverlayNotificationItem>

    fun dp(value: Int): Int

    fun currentPanelVisualStyle(): NotificationPopupVisualStyle

    fun primaryTextColor(style: NotificationPopupVisualStyle): Int

    fun secondaryTextColor(style: NotificationPopupVisualStyle): Int

    fun tertiaryTextColor(style: NotificationPopupVisualStyle): Int

    fun createMusicCardBackground(style: NotificationPopupVisualStyle): Drawable

    fun createContentCardBackground(style: NotificationPopupVisualStyle): Drawable

    fun createTransientNotificationCardBackground(
        style: NotificationPopupVisualStyle,
        useWindowBlurBackdrop: Boolean
    ): Drawable

    /**
     * Same defaults as the music host's version: a faint black stroke and 22dp corners.
     */
    fun createClassicCardBackground(
        fillColor: Int,
        strokeColor: Int = Color.parseColor("#14000000"),
        cornerRadiusDp: Int = 22
    ): GradientDrawable

    fun collapseToBar()

    fun clearAllNotificationsAndCollapse()

    /**
     * Takes the list of items to be shown, so the chosen style can vary with the notifications
     * present.
     */
    fun resolvedNotificationContainerStyle(
        notifications: List<OverlayNotificationItem>
    ): NotificationPopupContainerStyle

    fun transientPreviewContainerSpec(): TransientPreviewContainerSpec

    fun resolvePanelWindowBounds(): PanelWindowBounds

    fun isExpanded(): Boolean

    fun isTransientNotificationPresentation(): Boolean

    fun transientPreviewCardLayoutSpec(): TransientPreviewCardLayoutSpec

    fun transientPreviewAppearanceSpec(): TransientPreviewAppearanceSpec

    fun performPanelTickHaptic(view: View, useVibratorOnly: Boolean = true)

    fun switchToMusicPanel()

    fun createPurePanelTitle(
        title: String,
        trailingActions: List<PanelHeaderAction> = emptyList()
    ): View

    /**
     * The icon is nullable here, unlike in the music host's version of this method.
     */
    fun createPlainAppIconContainer(
        icon: Drawable?,
        containerSizeDp: Int,
        iconSizeDp: Int,
        fallbackIcon: Drawable? = null,
        onClick: (() -> Unit)? = null
    ): View

    fun launchPackageInSmallWindow(packageName: String): Boolean

    fun dismissNotification(notificationKey: String)

    fun openNotification(item: OverlayNotificationItem)

    fun panelUsesDialogWindow(): Boolean
}
