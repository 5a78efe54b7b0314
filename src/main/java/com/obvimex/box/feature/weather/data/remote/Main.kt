/*
 * Temperature, pressure and humidity values that Gson fills by matching field names.
 */
package com.obvimex.box.feature.weather.data.remote

data class Main(val temp: Double, val feels_like: Double, val temp_min: Double, val temp_max: Double, val pressure: Int, val humidity: Int)
