package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import com.obvimex.box.feature.weather.service.WeatherUpdateService

/**
 * Opens OpenWeather's API key page in the browser; statusMessage says whether it opened.
 */
internal fun openOpenWeatherApiPage(
    context: Context,
    statusMessage: MutableState<String>,
) {
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://home.openweathermap.org/api_keys"))
        // Needed when context is not an Activity, since startActivity would throw otherwise.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }.onSuccess {
        statusMessage.value = "已打开 OpenWeather API Key 页面"
    }.onFailure {
        statusMessage.value = "无法打开浏览器，请手动访问 OpenWeather 获取 API Key"
    }
}

/**
 * Brings the weather page and the weather update in step with the stored settings: shows the last
 * weather summary and, while auto update is on, has WeatherUpdateService refresh with them now.
 */
internal fun syncWeatherPanel(
    prefs: SharedPreferencesManager,
    context: Context,
    weatherSummary: MutableState<String>,
) {
    weatherSummary.value = prefs.getLastWeatherStatusSummary()?.takeIf { it.isNotBlank() } ?: "尚未获取天气"
    IcyBoxControlPanelRegistrar.registerOrUpdatePanel(context, "icybox_weather_wallpaper")
    if (prefs.isWeatherWallpaperAutoUpdateEnabled()) {
        WeatherUpdateService.start(context)
    }
}
