/*
 * Builds a copy of a control item whose shortcuts are the given packages in set iteration order,
 * while both widgetId and devicePanel are cleared.
 */
package com.obvimex.box.feature.notificationpopup.ui

import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem
import com.obvimex.box.feature.notificationpopup.service.MAX_CUSTOM_PANEL_SHORTCUTS

internal class LimitPackagesTransform(
    private val packages: Set<String>,
) : (NotificationSystemControlItem) -> NotificationSystemControlItem {
    override fun invoke(panel: NotificationSystemControlItem): NotificationSystemControlItem =
        panel.copy(shortcutPackages = packages.toList().take(MAX_CUSTOM_PANEL_SHORTCUTS), widgetId = null, devicePanel = null)
}
