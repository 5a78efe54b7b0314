/*
 * Maps a weather video slot to its file name, which may be null.
 */
package com.obvimex.box.feature.weather.ui

import com.obvimex.box.feature.weather.data.model.WeatherVideoSlot

internal object FileNameSelector : (WeatherVideoSlot) -> String? {
    override fun invoke(slot: WeatherVideoSlot): String? = slot.fileName
}
