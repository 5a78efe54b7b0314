package com.obvimex.box.feature.notificationpopup.ui

import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem

private object ClearPanelTransform : (NotificationSystemControlItem) -> NotificationSystemControlItem {
    /**
     * Drops only the app panel; every other field is kept.
     */
    override fun invoke(panel: NotificationSystemControlItem): NotificationSystemControlItem =
        panel.copy(appPanel = null)
}
