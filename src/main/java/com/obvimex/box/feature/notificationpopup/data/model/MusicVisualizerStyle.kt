/*
 * Maps stored preference strings to visualizer styles, each with a Chinese display label.
 */
package com.obvimex.box.feature.notificationpopup.data.model

enum class MusicVisualizerStyle(val preferenceValue: String, val displayName: String) {
    SPECTRUM_BARS("SPECTRUM_BARS", "频谱柱"),
    RAINBOW_WAVE("RAINBOW_WAVE", "虹光波"),
    PIXEL_MATRIX("PIXEL_MATRIX", "像素阵");

    companion object {
        /**
         * Null or any unrecognised value falls back to SPECTRUM_BARS, so a bad stored preference
         * cannot throw.
         */
        fun fromPreferenceValue(value: String?): MusicVisualizerStyle {
            return entries.firstOrNull { it.preferenceValue == value } ?: SPECTRUM_BARS
        }
    }
}
