package com.obvimex.box.feature.notificationpopup.ui

import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem

internal object ClearWidgetTransform : (NotificationSystemControlItem) -> NotificationSystemControlItem {
    /**
     * Drops only the widget; every other field is kept.
     */
    override fun invoke(panel: NotificationSystemControlItem): NotificationSystemControlItem =
        panel.copy(widgetId = null)
}
