package com.obvimex.box.core.common

/**
 * 控制面板语言，存储在 icy_control_panel_language。
 */
enum class IcyControlPanelLanguage(val preferenceValue: String) {
    CHINESE("CHINESE"),
    ENGLISH("ENGLISH");

    companion object {
        /**
         * Null or unknown stored values fall back to CHINESE, the stored default.
         */
        fun fromPreferenceValue(value: String?): IcyControlPanelLanguage {
            return entries.firstOrNull { it.preferenceValue == value } ?: CHINESE
        }
    }
}
