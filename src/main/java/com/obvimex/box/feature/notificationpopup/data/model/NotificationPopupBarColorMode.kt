/*
 * Maps stored preference strings to bar colour modes, each with a Chinese display label.
 */
package com.obvimex.box.feature.notificationpopup.data.model

enum class NotificationPopupBarColorMode(val preferenceValue: String, val displayName: String) {
    GLASS("GLASS", "玻璃"),
    DYNAMIC("DYNAMIC", "灵动"),
    LIULI("LIULI", "琉璃"),
    CUSTOM("CUSTOM", "自定义");

    companion object {
        /**
         * Null or any other unknown value yields DYNAMIC, so the fallback differs from the INVERT
         * case.
         */
        fun fromPreferenceValue(value: String?): NotificationPopupBarColorMode {
            return when (value) {
                // "INVERT" is not an entry; it maps to GLASS
                "INVERT" -> GLASS
                else -> entries.firstOrNull { it.preferenceValue == value } ?: DYNAMIC
            }
        }
    }
}
