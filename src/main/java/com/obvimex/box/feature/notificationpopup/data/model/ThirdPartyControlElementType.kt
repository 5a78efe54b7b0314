/*
 * Enumerates the element kinds used in third-party control panels.
 */
package com.obvimex.box.feature.notificationpopup.data.model

enum class ThirdPartyControlElementType {
    BUTTON,
    TOGGLE,
    SLIDER,
    SEGMENTED,
    STATUS,
    METER,
    INFO,
    IMAGE,
    VIDEO,
    TEXT,
    ROW,
    COLUMN,
    SPACER,
}
