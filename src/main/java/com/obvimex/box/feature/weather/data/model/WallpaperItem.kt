/*
 * Describes a playable wallpaper video with optional time and weather tags, and defines time sets
 * used by settings.
 */
package com.obvimex.box.feature.weather.data.model

import android.net.Uri
import java.util.UUID

// ==================== 壁纸 ====================

data class WallpaperItem(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val videoUri: Uri,
    val thumbnailUri: Uri? = null,
    val isSystem: Boolean = false,
    val timeOfDay: TimeOfDay? = null,
    val weatherType: WeatherType? = null
)

// ==================== 设置 ====================

internal val DaylightTimes = setOf(
    TimeOfDay.SUNRISE,
    TimeOfDay.DAY,
    TimeOfDay.SUNSET
)

/**
 * Holds all four times of day, while DaylightTimes leaves out only NIGHT.
 */
internal val AllTimes = TimeOfDay.entries.toSet()
