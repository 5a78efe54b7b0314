/*
 * Lists the popup visual styles, each pairing a stored preference string with a display label, and
 * maps a null or unknown stored value to CLASSIC.
 */
package com.obvimex.box.feature.notificationpopup.data.model

enum class NotificationPopupVisualStyle(
    val preferenceValue: String,
    val displayName: String
) {
    CLASSIC("CLASSIC", "扁平卡片"),
    LIQUID_GLASS("LIQUID_GLASS", "液态玻璃"),
    IRIDESCENT_GLASS("IRIDESCENT_GLASS", "溢彩琉璃");

    companion object {
        fun fromPreferenceValue(value: String?): NotificationPopupVisualStyle {
            return entries.firstOrNull { it.preferenceValue == value } ?: CLASSIC
        }
    }
}
