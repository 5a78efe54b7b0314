/*
 * Groups weather into sky, precipitation and atmosphere families, each with a label.
 */
package com.obvimex.box.feature.weather.data.model

enum class WeatherFamily(val displayName: String) {
    SKY("天空"),
    PRECIPITATION("降水"),
    ATMOSPHERE("大气")
}
