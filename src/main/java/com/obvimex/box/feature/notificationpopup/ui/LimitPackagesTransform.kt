package com.obvimex.box.feature.notificationpopup.ui

import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem

private class LimitPackagesTransform(
    private val packages: Set<String>,
) : (NotificationSystemControlItem) -> NotificationSystemControlItem {
    override fun invoke(panel: NotificationSystemControlItem): NotificationSystemControlItem =
        panel.copy(apps = packages.toList().take(12), appPanel = null, devicePanel = null)
}
