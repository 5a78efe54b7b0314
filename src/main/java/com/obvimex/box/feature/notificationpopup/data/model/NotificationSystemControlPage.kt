/*
 * Maps the system control pages to the strings stored in preferences and back, as a
 * comma-separated page order. parsePreferenceValue rebuilds a full order from stored text and
 * toPreferenceValue writes one. Both fall back to defaultOrder when nothing usable is given.
 */
package com.obvimex.box.feature.notificationpopup.data.model

enum class NotificationSystemControlPage(
    val preferenceValue: String,
    val displayName: String,
) {
    MUSIC(
        preferenceValue = "music",
        displayName = "音乐",
    ),
    WEATHER(
        preferenceValue = "weather",
        displayName = "天气",
    ),
    VOLUME_PANEL(
        preferenceValue = "volume_panel",
        displayName = "音量",
    ),
    DEVICE_POWER(
        preferenceValue = "device_power",
        displayName = "电量",
    ),
    DEVICE_PANEL(
        preferenceValue = "device_panel",
        displayName = "设备面板",
    ),
    RECENTS(
        preferenceValue = "recents",
        displayName = "最近任务",
    ),
    THIRD_PARTY_PANEL(
        preferenceValue = "third_party_panel",
        displayName = "第三方面板",
    ),
    CUSTOM_PANEL(
        preferenceValue = "custom_panel",
        displayName = "空白面板",
    );

    companion object {
        /**
         * This is the order used when nothing parses. Parsing appends any of these pages missing
         * from the stored value, so THIRD_PARTY_PANEL appears only if it was stored.
         */
        val defaultOrder: List<NotificationSystemControlPage> = listOf(
            MUSIC,
            WEATHER,
            VOLUME_PANEL,
            DEVICE_POWER,
            DEVICE_PANEL,
            RECENTS,
            CUSTOM_PANEL,
        )

        /**
         * Two fixed strings are checked before the lookup: one yields null and the other
         * CUSTOM_PANEL. Unknown or null input also gives null.
         */
        fun fromPreferenceValue(value: String?): NotificationSystemControlPage? = when (value) {
            "reserved_alpha" -> null
            "reserved_beta" -> CUSTOM_PANEL
            else -> entries.firstOrNull { it.preferenceValue == value }
        }

        fun parsePreferenceValue(value: String?): List<NotificationSystemControlPage> {
            val parsed = value
                .orEmpty()
                .split(',')
                .mapNotNull { token -> fromPreferenceValue(token.trim()) }
                .distinct()

            if (parsed.isEmpty()) {
                return defaultOrder
            }

            // For example, "weather, music, weather, x" parses to WEATHER and MUSIC, and the other
            // five default pages follow in default order.
            val missing = defaultOrder.filter { it !in parsed }
            return parsed + missing
        }

        fun toPreferenceValue(pages: List<NotificationSystemControlPage>): String {
            val normalized = pages.distinct().ifEmpty { defaultOrder }
            return normalized.joinToString(",") { it.preferenceValue }
        }
    }
}
