/*
 * Lets the user store an OpenWeather API key, see the last weather summary, toggle automatic
 * weather updates and configure the videos below. The key and switch settings live in
 * SharedPreferencesManager. Turning the switch on or off starts or stops WeatherUpdateService
 * directly. The status line under the buttons is shared by the key actions and the video section.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.core.ui.component.SettingSwitch
import com.obvimex.box.feature.weather.data.local.WallpaperLocalDataSource
import com.obvimex.box.feature.weather.service.WeatherUpdateService
import com.obvimex.box.feature.weather.ui.WeatherVideoConfigSection

/**
 * 天气壁纸页：OpenWeather API Key、天气状态和自动更新开关，下面是各时段的视频资源。
 */
@Composable
internal fun WeatherWallpaperToolSection() {
    val context = LocalContext.current
    val prefs = remember { SharedPreferencesManager(context) }
    val dataSource = remember { WallpaperLocalDataSource(context) }
    val apiKeyInput = remember { mutableStateOf(prefs.getOpenWeatherApiKey()) }
    val statusMessage = remember { mutableStateOf("") }
    val weatherSummary = remember { mutableStateOf("") }
    // Seeded from preferences once; the switch then writes both this state and the stored flag
    // together so they stay in step.
    val autoUpdate = remember { mutableStateOf(prefs.isWeatherWallpaperAutoUpdateEnabled()) }

    // Read once when the section enters composition, so a summary the service writes later is not
    // picked up until the page is opened again. A blank or missing summary shows the
    // not-yet-fetched text.
    LaunchedEffect(Unit) {
        weatherSummary.value = prefs.getLastWeatherStatusSummary()?.takeIf { it.isNotBlank() } ?: "尚未获取天气"
    }

    InfoCard(title = "当前天气", content = weatherSummary.value)
    OutlinedTextField(
        value = apiKeyInput.value,
        onValueChange = { WeatherApiKeyChanged(apiKeyInput, it) },
        label = { Text("OpenWeather API Key") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        AppFilledButton("保存 Key", { WeatherApiKeySave(prefs, apiKeyInput, statusMessage, context, weatherSummary) })
        AppFilledButton("获取 Key", { WeatherApiKeyOpenPage(context, statusMessage) })
    }
    SettingSwitch("按天气自动切换壁纸", autoUpdate.value) { enabled ->
        autoUpdate.value = enabled
        prefs.setWeatherWallpaperAutoUpdateEnabled(enabled)
        // Enabling starts the foreground service, which refreshes right away on each start
        // command. Disabling stops it outright, so no further wallpaper switches happen until it
        // is started again.
        if (enabled) {
            WeatherUpdateService.start(context)
        } else {
            context.stopService(Intent(context, WeatherUpdateService::class.java))
        }
    }
    if (statusMessage.value.isNotBlank()) {
        Text(statusMessage.value, color = AppSecondaryTextColor, style = MaterialTheme.typography.bodySmall)
    }
    // The video section reports through the same statusMessage, so its latest message replaces any
    // message left by the key buttons.
    WeatherVideoConfigSection(
        dataSource = dataSource,
        statusText = { statusMessage.value = it },
    )
}
