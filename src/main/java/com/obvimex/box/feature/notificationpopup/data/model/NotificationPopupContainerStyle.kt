/*
 * Two popup container layouts keyed by their stored preference string; fromPreferenceValue
 * resolves null or unmatched values to STACK.
 */
package com.obvimex.box.feature.notificationpopup.data.model

enum class NotificationPopupContainerStyle(
    val preferenceValue: String,
    val displayName: String
) {
    LIST("LIST", "列表式"),
    STACK("STACK", "堆叠式");

    companion object {
        fun fromPreferenceValue(value: String?): NotificationPopupContainerStyle =
            entries.firstOrNull { it.preferenceValue == value } ?: STACK
    }
}
