/*
 * Defines the preset backdrop styles. Each one carries a display label, a description, three
 * Compose colors and the effect that CanvasBackdropRenderer layers over the gradient. The renderer
 * converts startColor, endColor and accentColor to ARGB for every entry except CUSTOM_COLOR, whose
 * palette it builds from a hex string instead. fromLabel maps a stored label back to its entry.
 */
package com.obvimex.box.feature.screenshot

import androidx.compose.ui.graphics.Color

enum class CanvasStyle(
    val label: String,
    val description: String,
    val startColor: Color,
    val endColor: Color,
    val accentColor: Color,
    val effect: CanvasBackdropEffect
) {
    /**
     * fromLabel returns this entry when no label matches.
     */
    CLOUD_WHITE(
        label = "Cloud White",
        description = "冰云经典白底，浅灰渐变和柔光层次。",
        startColor = Color(0xFFFFFFFF),
        endColor = Color(0xFFEDEDED),
        accentColor = Color(0xFFBFD7FF),
        effect = CanvasBackdropEffect.CLEAN_GRADIENT
    ),
    BLUE_MIST(
        label = "Blue Mist",
        description = "轻蓝雾面背景，适合科技感宣传图。",
        startColor = Color(0xFFF7FBFF),
        endColor = Color(0xFFDCEBFF),
        accentColor = Color(0xFF6EA8FE),
        effect = CanvasBackdropEffect.SOFT_AURA
    ),
    WARM_STONE(
        label = "Warm Stone",
        description = "暖灰产品摄影底，画面更柔和。",
        startColor = Color(0xFFFAF8F2),
        endColor = Color(0xFFE4DED4),
        accentColor = Color(0xFFFFB86B),
        effect = CanvasBackdropEffect.DIAGONAL_SHEEN
    ),
    AURORA_GLASS(
        label = "Aurora Glass",
        description = "青绿与莓色柔光叠加，适合应用展示图。",
        startColor = Color(0xFFF7FFFC),
        endColor = Color(0xFFD9F0EA),
        accentColor = Color(0xFFC07BEF),
        effect = CanvasBackdropEffect.MESH_AURA
    ),
    /**
     * CORAL_STUDIO and GRAPHITE_GLOW both use STUDIO_SPOTLIGHT and differ only in their text and
     * colors.
     */
    CORAL_STUDIO(
        label = "Coral Studio",
        description = "珊瑚粉棚拍光，适合温暖活泼的截图。",
        startColor = Color(0xFFFFF8F5),
        endColor = Color(0xFFFFD8C8),
        accentColor = Color(0xFFFF6D8D),
        effect = CanvasBackdropEffect.STUDIO_SPOTLIGHT
    ),
    GRAPHITE_GLOW(
        label = "Graphite Glow",
        description = "深色石墨底配冷光，适合暗色应用界面。",
        startColor = Color(0xFF202225),
        endColor = Color(0xFF0E1013),
        accentColor = Color(0xFF63E6BE),
        effect = CanvasBackdropEffect.STUDIO_SPOTLIGHT
    ),
    MINT_GRID(
        label = "Mint Grid",
        description = "薄荷白底加细网格，适合干净的工具截图。",
        startColor = Color(0xFFF8FFFB),
        endColor = Color(0xFFDDF6EB),
        accentColor = Color(0xFF58D6A3),
        effect = CanvasBackdropEffect.FROSTED_GRID
    ),
    /**
     * paletteFor does not read these colors, because it derives the palette from the hex input.
     * Its effect matches the MESH_AURA the renderer applies to custom colors.
     */
    CUSTOM_COLOR(
        label = "Custom Color",
        description = "输入 HEX 色值，自动生成渐变、柔光和点缀色。",
        startColor = Color(0xFFF7FAFF),
        endColor = Color(0xFFDDE8FF),
        accentColor = Color(0xFF5C8DFF),
        effect = CanvasBackdropEffect.MESH_AURA
    );

    companion object {
        /**
         * Matches the label exactly, so case matters. All labels are distinct, so at most one
         * entry can match, and any unknown label gives CLOUD_WHITE.
         */
        fun fromLabel(label: String): CanvasStyle =
            entries.firstOrNull { it.label == label } ?: CLOUD_WHITE
    }
}
