/*
 * Defines a fixed set of named phone-frame color schemes, each with a display label, a description
 * and body, screen and accent colors. fromLabel maps a stored label back to its entry.
 */
package com.obvimex.box.feature.screenshot

import androidx.compose.ui.graphics.Color

enum class PhoneFramePreset(
    val label: String,
    val description: String,
    val bodyColor: Color,
    val screenColor: Color,
    val accentColor: Color,
) {
    PIXEL_FLAT(
        label = "Pixel Flat",
        description = "黑色直屏框，适合应用商店截图。",
        bodyColor = Color(0xFF0F0F10),
        screenColor = Color(0xFF050505),
        accentColor = Color.White,
    ),
    MEIZU_BLUS(
        label = "Meizu blus",
        description = "浅灰卡片感，贴近魅蓝 blus4 样板风格。",
        bodyColor = Color(0xFFEDEDED),
        screenColor = Color.White,
        accentColor = Color(0xFF111111),
    ),
    GRAPHITE_CURVE(
        label = "Graphite Curve",
        description = "深石墨圆角框，强调质感与留白。",
        bodyColor = Color(0xFF202124),
        screenColor = Color(0xFF111214),
        accentColor = Color(0xFF7DD3FC),
    );

    companion object {
        /**
         * The match is exact and case-sensitive; any unknown label falls back to PIXEL_FLAT
         * instead of failing.
         */
        fun fromLabel(label: String): PhoneFramePreset {
            return entries.firstOrNull { it.label == label } ?: PIXEL_FLAT
        }
    }
}
