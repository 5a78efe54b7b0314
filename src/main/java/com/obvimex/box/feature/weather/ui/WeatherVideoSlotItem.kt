/*
 * Draws one slot card for each list index and connects its three actions to shared state and the
 * local data source. Import records the slot's condition and then opens the picker for any video
 * type. Preview sets or clears the previewed slot. Delete removes the stored video, reports the
 * result and reloads the slot list.
 */
package com.obvimex.box.feature.weather.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obvimex.box.feature.weather.data.local.WallpaperLocalDataSource
import com.obvimex.box.feature.weather.data.model.TimeWeatherCondition
import com.obvimex.box.feature.weather.data.model.WeatherVideoSlot

internal class WeatherVideoSlotItem(
    private val items: List<WeatherVideoSlot>,
    private val videoPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val selectedCondition: MutableState<TimeWeatherCondition?>,
    private val previewSlot: MutableState<WeatherVideoSlot?>,
    private val dataSource: WallpaperLocalDataSource,
    private val statusText: (String) -> Unit,
    private val slots: MutableState<List<WeatherVideoSlot>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val slot = items[index]
        WeatherVideoSlotCard(
            slot = slot,
            onImport = {
                selectedCondition.value = slot.condition
                videoPicker.launch(arrayOf("video/*"))
            },
            onPreview = {
                previewSlot.value = if (slot.videoUri == null) {
                    null
                } else {
                    slot
                }
            },
            onDelete = {
                val deleted = dataSource.deleteWeatherVideo(slot.condition)
                statusText(if (deleted) {
                    "${slot.condition.toDisplayName()} 已删除视频"
                } else {
                    "${slot.condition.toDisplayName()} 没有可删除的视频"
                })
                refreshSlots(dataSource, slots)
            },
        )
    }
}
