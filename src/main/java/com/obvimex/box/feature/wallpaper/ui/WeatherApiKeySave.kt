/*
 * Stores the typed OpenWeather API key in preferences, shows a Chinese confirmation, and refreshes
 * the weather summary.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.openWeatherApiKey

@Suppress("ktlint:standard:function-naming")
internal fun WeatherApiKeySave(
    prefs: SharedPreferencesManager,
    apiKeyInput: MutableState<String>,
    statusMessage: MutableState<String>,
    context: Context,
    weatherSummary: MutableState<String>,
) {
    // The input is stored exactly as typed, with no trimming or check for a blank value.
    prefs.openWeatherApiKey = apiKeyInput.value
    statusMessage.value = "已保存 OpenWeather API Key"
    // Runs last, so prefs already holds the new key when syncWeatherPanel receives it.
    syncWeatherPanel(prefs, context, weatherSummary)
}
