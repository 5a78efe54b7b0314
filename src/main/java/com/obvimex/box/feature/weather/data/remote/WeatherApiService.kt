package com.obvimex.box.feature.weather.data.remote

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * OpenWeather current-weather endpoint, relative to the data source's base URL. Units are pinned to
 * metric because every reader treats main.temp and main.feels_like as Celsius.
 */
interface WeatherApiService {
    @GET("weather?units=metric")
    suspend fun getCurrentWeather(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("appid") apiKey: String,
    ): WeatherResponse
}
