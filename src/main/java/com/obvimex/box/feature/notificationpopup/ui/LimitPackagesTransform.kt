package com.obvimex.box.feature.notificationpopup.ui

import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem

internal class LimitPackagesTransform(
    private val packages: Set<String>,
) : (NotificationSystemControlItem) -> NotificationSystemControlItem {
    override fun invoke(panel: NotificationSystemControlItem): NotificationSystemControlItem =
        panel.copy(shortcutPackages = packages.toList().take(12), widgetId = null, devicePanel = null)
}
