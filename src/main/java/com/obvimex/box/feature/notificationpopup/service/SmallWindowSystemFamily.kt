/*
 * Fixed set of device-maker families, plus an UNKNOWN value.
 */
package com.obvimex.box.feature.notificationpopup.service

internal enum class SmallWindowSystemFamily {
    SAMSUNG, XIAOMI, OPPO, VIVO, HONOR, NUBIA, MEIZU, HUAWEI, UNKNOWN
}
