/*
 * Describes one configurable control page (built-in, custom, device or third-party) and builds
 * canonical instances through companion factories. Built-in pages use their preferenceValue as id,
 * custom panels default to a random "custom_" id, and third-party panels get an id derived from
 * the trimmed owner and panel id. normalize turns a stored list into a usable one: it rebuilds
 * each entry through the matching factory, keeps the first item per id, appends missing built-in
 * pages and makes sure at least one item is enabled.
 */
package com.obvimex.box.feature.notificationpopup.data.model

import java.util.UUID

data class NotificationSystemControlItem(
    val id: String,
    val page: NotificationSystemControlPage,
    val enabled: Boolean = true,
    val shortcutPackages: List<String> = emptyList(),
    val widgetId: Int? = null,
    val devicePanel: NotificationDevicePanelConfig? = null,
    val thirdPartyOwnerPackage: String? = null,
    val thirdPartyPanelId: String? = null
) {
    val isCustomPanel: Boolean get() = page == NotificationSystemControlPage.CUSTOM_PANEL
    /**
     * A custom panel that carries a device config also counts as a device panel.
     */
    val isDevicePanel: Boolean get() = page == NotificationSystemControlPage.DEVICE_PANEL ||
        (isCustomPanel && devicePanel != null)
    val isThirdPartyPanel: Boolean get() = page == NotificationSystemControlPage.THIRD_PARTY_PANEL

    companion object {
        fun defaultItems(): List<NotificationSystemControlItem> =
            builtinDefaultPages.map { builtin(it) }

        fun builtin(
            page: NotificationSystemControlPage,
            enabled: Boolean = true,
            devicePanel: NotificationDevicePanelConfig? = null
        ): NotificationSystemControlItem = NotificationSystemControlItem(
            id = page.preferenceValue,
            page = page,
            enabled = enabled,
            devicePanel = if (page == NotificationSystemControlPage.DEVICE_PANEL) {
                // Only DEVICE_PANEL keeps a device config; any config passed for another page is
                // discarded.
                devicePanel?.normalized()
            } else {
                null
            }
        )

        /**
         * Each call without an explicit id gets a fresh random id; repeated shortcut packages
         * collapse to their first occurrence, with no length cap here.
         */
        fun customPanel(
            id: String = "custom_${UUID.randomUUID()}",
            enabled: Boolean = true,
            shortcutPackages: List<String> = emptyList(),
            widgetId: Int? = null,
            devicePanel: NotificationDevicePanelConfig? = null
        ): NotificationSystemControlItem = NotificationSystemControlItem(
            id = id,
            page = NotificationSystemControlPage.CUSTOM_PANEL,
            enabled = enabled,
            shortcutPackages = shortcutPackages.distinct(),
            widgetId = widgetId,
            devicePanel = devicePanel?.normalized()
        )

        /**
         * Both inputs are trimmed before the id is built, so " a " and "a" yield the same id and
         * later dedupe as one item.
         */
        fun thirdPartyPanel(
            ownerPackageName: String,
            panelId: String,
            enabled: Boolean = true
        ): NotificationSystemControlItem {
            val owner = ownerPackageName.trim()
            val trimmedPanelId = panelId.trim()
            return NotificationSystemControlItem(
                id = RegisteredThirdPartyControlPanel.buildStableId(owner, trimmedPanelId),
                page = NotificationSystemControlPage.THIRD_PARTY_PANEL,
                enabled = enabled,
                thirdPartyOwnerPackage = owner,
                thirdPartyPanelId = trimmedPanelId
            )
        }

        fun normalize(items: List<NotificationSystemControlItem>): List<NotificationSystemControlItem> {
            val seen = linkedSetOf<String>()
            // Skips entries with a blank id or the quick_actions page and keeps the first item per id
            val normalized = items.mapNotNull { raw ->
                if (raw.id.isBlank() || raw.page.preferenceValue == "quick_actions") {
                    null
                } else if (raw.page == NotificationSystemControlPage.DEVICE_PANEL) {
                    // The stored id is replaced by the page's preferenceValue, so a second
                    // DEVICE_PANEL entry gets the same id and is dropped by the id filter.
                    builtin(
                        page = NotificationSystemControlPage.DEVICE_PANEL,
                        enabled = raw.enabled,
                        devicePanel = raw.devicePanel
                    )
                } else if (raw.isCustomPanel) {
                    // Custom panels keep their stored id; shortcuts are deduplicated, then capped
                    // at 12, e.g. 15 entries with 2 repeats give 13 distinct, trimmed to the first
                    // 12.
                    raw.copy(
                        enabled = raw.enabled,
                        shortcutPackages = raw.shortcutPackages.distinct().take(12),
                        devicePanel = raw.devicePanel?.normalized()
                    )
                } else if (raw.isThirdPartyPanel) {
                    val owner = raw.thirdPartyOwnerPackage?.trim().orEmpty()
                    val panelId = raw.thirdPartyPanelId?.trim().orEmpty()
                    // A third-party entry whose owner or panel id is blank after trimming is
                    // dropped.
                    if (owner.isBlank() || panelId.isBlank()) {
                        null
                    } else {
                        thirdPartyPanel(owner, panelId, raw.enabled)
                    }
                } else {
                    // Other built-ins are rebuilt from page and enabled only, discarding
                    // shortcuts, widgetId and device config.
                    builtin(page = raw.page, enabled = raw.enabled)
                }
            }.filter { seen.add(it.id) }

            // Appends every built-in default page that is not present yet
            val existingPages = normalized.filter { it.page in builtinDefaultPages }.map { it.page }.toSet()
            val withMissingPages = normalized.toMutableList()
            // Missing pages go to the end in builtinDefaultPages order, e.g. stored [RECENTS,
            // MUSIC] becomes RECENTS, MUSIC, WEATHER, VOLUME_PANEL, DEVICE_POWER, DEVICE_PANEL.
            builtinDefaultPages.filterNot { it in existingPages }.forEach { missing ->
                withMissingPages += builtin(missing)
            }

            return when {
                withMissingPages.isEmpty() -> defaultItems()
                withMissingPages.any { it.enabled } -> withMissingPages
                else -> withMissingPages.toMutableList().apply {
                    this[0] = this[0].copy(enabled = true)
                }
            }
        }

        /**
         * This order sets both the default list and the order in which missing pages are appended.
         */
        private val builtinDefaultPages = listOf(
            NotificationSystemControlPage.MUSIC,
            NotificationSystemControlPage.WEATHER,
            NotificationSystemControlPage.VOLUME_PANEL,
            NotificationSystemControlPage.DEVICE_POWER,
            NotificationSystemControlPage.DEVICE_PANEL,
            NotificationSystemControlPage.RECENTS
        )
    }
}
