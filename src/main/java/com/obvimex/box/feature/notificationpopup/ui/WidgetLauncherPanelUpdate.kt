/*
 * Rebinds a panel to a widget id returned by a launcher and gives back the updated copy. Any
 * different widget id the panel held is first deleted through NotificationPopupWidgetHost. Default
 * options are then applied to the new id before the copy is built, so each invoke has side
 * effects.
 */
package com.obvimex.box.feature.notificationpopup.ui

import android.content.Context
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem
import com.obvimex.box.feature.notificationpopup.widget.NotificationPopupWidgetHost

internal class WidgetLauncherPanelUpdate(
    private val context: Context,
    private val resultWidgetId: Int,
) : Function1<NotificationSystemControlItem, NotificationSystemControlItem> {
    override fun invoke(panel: NotificationSystemControlItem): NotificationSystemControlItem {
        val previousWidgetId = panel.widgetId
        // Deleting only a differing id keeps the widget being bound. With previous 7 and result 9,
        // id 7 is deleted; with both 9, nothing is deleted.
        if (previousWidgetId != null && previousWidgetId != resultWidgetId) {
            NotificationPopupWidgetHost.deleteAppWidgetId(context, previousWidgetId)
        }
        // Called whether or not the id changed.
        NotificationPopupWidgetHost.updateDefaultWidgetOptions(context, resultWidgetId)
        // A widget panel keeps no shortcuts or device panel, only the new widget id.
        return panel.copy(
            shortcutPackages = emptyList(),
            widgetId = resultWidgetId,
            devicePanel = null,
        )
    }
}
