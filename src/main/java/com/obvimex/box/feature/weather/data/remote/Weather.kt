/*
 * One condition entry: numeric code, group name, description and icon.
 */
package com.obvimex.box.feature.weather.data.remote

data class Weather(val id: Int, val main: String, val description: String, val icon: String)
