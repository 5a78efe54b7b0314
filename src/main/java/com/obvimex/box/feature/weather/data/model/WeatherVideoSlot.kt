/*
 * Pairs a time-and-weather condition with its video file name, resolved Uri, existence flag and
 * fallback source file.
 */
package com.obvimex.box.feature.weather.data.model

import android.net.Uri

data class WeatherVideoSlot(
    val condition: TimeWeatherCondition,
    val fileName: String,
    val videoUri: Uri? = null,
    val exists: Boolean = false,
    val isFallback: Boolean = false,
    val sourceFileName: String? = null,
)
