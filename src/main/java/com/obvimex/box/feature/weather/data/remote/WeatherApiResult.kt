/*
 * Three outcomes of a weather fetch: no key configured, a filled snapshot, or a failure message.
 */
package com.obvimex.box.feature.weather.data.remote

sealed interface WeatherApiResult {
    data object MissingApiKey : WeatherApiResult

    data class Success(
        val snapshot: WeatherSnapshot,
    ) : WeatherApiResult

    data class Failure(
        val message: String,
    ) : WeatherApiResult
}
