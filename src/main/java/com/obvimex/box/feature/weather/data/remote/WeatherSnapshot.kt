/*
 * Holds one current-weather reading for a place: weather type, main and description text, Celsius
 * temperatures, location name and optional timezone offset.
 */
package com.obvimex.box.feature.weather.data.remote

import com.obvimex.box.feature.weather.data.model.WeatherType

data class WeatherSnapshot(
    val weatherType: WeatherType,
    val weatherMain: String,
    val weatherDescription: String,
    val temperatureC: Double,
    val feelsLikeC: Double,
    val locationName: String,
    val timezoneOffsetSeconds: Int?
)
