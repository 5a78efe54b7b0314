/*
 * Imports a picked video for one weather condition through the local data source and reports a
 * success or failure status message that names the condition. It then reloads the slot list into
 * the shared state.
 */
package com.obvimex.box.feature.weather.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.obvimex.box.feature.weather.data.local.WallpaperLocalDataSource
import com.obvimex.box.feature.weather.data.model.TimeWeatherCondition
import com.obvimex.box.feature.weather.data.model.WeatherVideoSlot

internal suspend fun importVideoAndRefresh(
    source: WallpaperLocalDataSource,
    condition: TimeWeatherCondition,
    uri: Uri,
    statusText: (String) -> Unit,
    slots: MutableState<List<WeatherVideoSlot>>,
) {
    val imported = source.importWeatherVideo(condition, uri)
    statusText(if (imported) {
        "${condition.toDisplayName()} 已导入天气视频"
    } else {
        "${condition.toDisplayName()} 视频导入失败"
    })
    // The reload runs whatever the import result, so the list always reflects what is stored.
    refreshSlots(source, slots)
}
