/*
 * Pairs a time of day with a weather type to name its video.
 */
package com.obvimex.box.feature.weather.data.model

// ==================== 时间天气条件 ====================

data class TimeWeatherCondition(
    val timeOfDay: TimeOfDay,
    val weatherType: WeatherType
) {
    /**
     * Example: DAY with suffix s gives video_day_s.mp4.
     */
    val videoFileName: String
        get() = "video_${timeOfDay.filePrefix}_${weatherType.fileSuffix}.mp4"
}
