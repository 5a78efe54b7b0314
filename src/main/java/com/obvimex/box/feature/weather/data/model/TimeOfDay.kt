/*
 * Four times of day, each with a display label and a file-name prefix.
 */
package com.obvimex.box.feature.weather.data.model

// ==================== 时间 ====================

enum class TimeOfDay(val displayName: String, val filePrefix: String) {
    NIGHT("夜间", "night"),
    SUNRISE("日出", "sunrise"),
    DAY("白天", "day"),
    SUNSET("黄昏", "sunset")
}
