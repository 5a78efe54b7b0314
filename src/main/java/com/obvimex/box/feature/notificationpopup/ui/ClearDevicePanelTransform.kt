/*
 * Maps a control item to a copy with devicePanel set to null and every other field unchanged; the
 * passed item is not modified.
 */
package com.obvimex.box.feature.notificationpopup.ui

import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem

internal object ClearDevicePanelTransform : (NotificationSystemControlItem) -> NotificationSystemControlItem {
    override fun invoke(panel: NotificationSystemControlItem): NotificationSystemControlItem =
        panel.copy(devicePanel = null)
}
