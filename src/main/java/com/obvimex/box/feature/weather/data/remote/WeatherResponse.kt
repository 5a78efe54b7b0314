/*
 * Top-level reply that Gson parses; name and timezone may be null.
 */
package com.obvimex.box.feature.weather.data.remote

data class WeatherResponse(
    val weather: List<Weather>,
    val main: Main,
    val name: String? = null,
    val timezone: Int? = null,
)
