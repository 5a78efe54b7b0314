/*
 * Opens the OpenWeather API page through openOpenWeatherApiPage, which receives the status message
 * state.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context

import androidx.compose.runtime.MutableState

@Suppress("ktlint:standard:function-naming")
internal fun WeatherApiKeyOpenPage(
    context: Context,
    statusMessage: MutableState<String>,
) {
    openOpenWeatherApiPage(context, statusMessage)
}
