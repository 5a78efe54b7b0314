/*
 * Builds three popup pages as plain Android view trees: weather, volume and device power, each
 * styled through the visual style passed in. Each page reads its data once when built. Weather
 * values come from stored preferences, volume ranges from the audio manager and power figures from
 * a host snapshot, so a page keeps showing those values until it is rebuilt. Colors, backgrounds,
 * dp sizes and the grid rows and cells all come from the host, so this class keeps no styling
 * state. Volume sliders write back to the system, and the weather page's wallpaper cell hands a
 * mapped video to the live wallpaper service.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import com.obvimex.box.R
import com.obvimex.box.core.common.currentWeatherType
import com.obvimex.box.core.common.lastWeatherDescription
import com.obvimex.box.core.common.lastWeatherFeelsLikeC
import com.obvimex.box.core.common.lastWeatherLocationName
import com.obvimex.box.core.common.lastWeatherMain
import com.obvimex.box.core.common.lastWeatherTemperatureC
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle
import com.obvimex.box.feature.wallpaper.service.VideoWallpaperService
import com.obvimex.box.feature.weather.data.local.WallpaperLocalDataSource
import com.obvimex.box.feature.weather.data.model.WeatherType
import com.obvimex.box.feature.weather.data.remote.WeatherRemoteDataSource
import com.obvimex.box.feature.weather.data.repository.WallpaperRepository

/**
 * Holds no state besides the host, and every page call creates fresh views.
 */
internal class NotificationPopupSystemPanels(
    private val host: NotificationPopupSystemPanelsHost
) {
    /**
     * Lays out six cells in two rows of three. Both rows use zero height with weight 1 against a
     * weight sum of 2, so they split the card height evenly after the 12dp gap above the second
     * row. Only the wallpaper cell gets a click action.
     */
    fun createWeatherControlPage(visualStyle: NotificationPopupVisualStyle): View {
        val weatherPanelLabel = resolveWeatherPanelLabel()
        val weatherTimeLabel = formatWeatherPanelTime()
        // A missing or blank stored location falls back to a fixed placeholder text.
        val weatherLocationLabel = host.preferencesManager.lastWeatherLocationName
            ?.takeIf { it.isNotBlank() }
            ?: "等待定位"
        val weatherTemperatureLabel = formatWeatherTemperature(host.preferencesManager.lastWeatherTemperatureC)
        val weatherFeelsLikeLabel = formatWeatherTemperature(host.preferencesManager.lastWeatherFeelsLikeC)
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            weightSum = 2f
            background = host.createMusicCardBackground(visualStyle)
            setPadding(host.dp(16), host.dp(16), host.dp(16), host.dp(16))

            addView(
                host.createSystemPanelGridRow(
                    listOf(
                        host.createSystemPanelGridCell(visualStyle, "时间", weatherTimeLabel),
                        host.createSystemPanelGridCell(visualStyle, "温度", weatherTemperatureLabel),
                        host.createSystemPanelGridCell(visualStyle, "天气", weatherPanelLabel)
                    )
                ),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
            addView(
                host.createSystemPanelGridRow(
                    listOf(
                        host.createSystemPanelGridCell(visualStyle, "地点", weatherLocationLabel),
                        host.createSystemPanelGridCell(visualStyle, "体感", weatherFeelsLikeLabel),
                        host.createSystemPanelGridCell(
                            visualStyle = visualStyle,
                            title = "壁纸",
                            value = "使用",
                            onClick = { applyCurrentMappedWeatherWallpaper() }
                        )
                    )
                ),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                ).apply { topMargin = host.dp(12) }
            )
        }
    }

    /**
     * Builds one slider row each for the media, notification and ring streams. All three ranges
     * are read before any view exists, and each slider writes only to its own stream as the user
     * drags.
     */
    fun createVolumeControlPage(
        visualStyle: NotificationPopupVisualStyle
    ): View {
        val mediaVolumeState = resolveVolumeRangeState(AudioManager.STREAM_MUSIC)
        val noticeVolumeState = resolveVolumeRangeState(AudioManager.STREAM_NOTIFICATION)
        val ringerVolumeState = resolveVolumeRangeState(AudioManager.STREAM_RING)
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            background = host.createMusicCardBackground(visualStyle)
            setPadding(host.dp(16), host.dp(16), host.dp(16), host.dp(16))

            // The first row uses default layout params and has no top margin, while the later rows
            // add 12dp above themselves.
            addView(
                createSliderControlRow(
                    visualStyle = visualStyle,
                    iconRes = R.drawable.ic_media_volume_panel,
                    rangeState = mediaVolumeState
                ) { progressValue ->
                    setStreamVolume(AudioManager.STREAM_MUSIC, progressValue)
                }
            )
            addView(
                createSliderControlRow(
                    visualStyle = visualStyle,
                    iconRes = R.drawable.ic_notification_volume_panel,
                    rangeState = noticeVolumeState
                ) { progressValue ->
                    setStreamVolume(AudioManager.STREAM_NOTIFICATION, progressValue)
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = host.dp(12) }
            )
            addView(
                createSliderControlRow(
                    visualStyle = visualStyle,
                    iconRes = R.drawable.ic_ringtone_panel,
                    rangeState = ringerVolumeState
                ) { progressValue ->
                    setStreamVolume(AudioManager.STREAM_RING, progressValue)
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = host.dp(12) }
            )
        }
    }

    /**
     * Reads one power snapshot and spreads its six fields over two rows of three cells, using the
     * same even row split as the weather page. The values do not refresh while the page is shown.
     */
    fun createDevicePowerControlPage(visualStyle: NotificationPopupVisualStyle): View {
        val powerSnapshot = host.resolveDevicePowerSnapshot()
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            weightSum = 2f
            background = host.createMusicCardBackground(visualStyle)
            setPadding(host.dp(16), host.dp(16), host.dp(16), host.dp(16))

            addView(
                host.createSystemPanelGridRow(
                    listOf(
                        host.createSystemPanelGridCell(visualStyle, "电量", powerSnapshot.batteryLevel),
                        host.createSystemPanelGridCell(visualStyle, "状态", powerSnapshot.status),
                        host.createSystemPanelGridCell(visualStyle, "功率", powerSnapshot.power)
                    )
                ),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
            addView(
                host.createSystemPanelGridRow(
                    listOf(
                        host.createSystemPanelGridCell(visualStyle, "电压", powerSnapshot.voltage),
                        host.createSystemPanelGridCell(visualStyle, "电流", powerSnapshot.current),
                        host.createSystemPanelGridCell(visualStyle, "耳机", powerSnapshot.headsetBattery)
                    )
                ),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                ).apply { topMargin = host.dp(12) }
            )
        }
    }

    /**
     * Builds a fixed 40dp icon button, then a seek bar that takes the remaining width through
     * weight 1. Seek bar progress starts at zero, so the stream minimum is subtracted for display
     * and added back before the callback runs.
     */
    private fun createSliderControlRow(
        visualStyle: NotificationPopupVisualStyle,
        iconRes: Int,
        rangeState: SliderRangeState,
        onValueChanged: (Int) -> Unit
    ): View {
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = host.createContentCardBackground(visualStyle)
            minimumHeight = host.dp(56)
            setPadding(host.dp(14), host.dp(7), host.dp(14), host.dp(7))

            val actionContainer = FrameLayout(context).apply {
                background = host.createControlButtonBackground(
                    style = visualStyle,
                    enabled = true,
                    highlighted = false
                )
                addView(
                    ImageView(context).apply {
                        setImageResource(iconRes)
                        setColorFilter(host.primaryTextColor(visualStyle))
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                    },
                    FrameLayout.LayoutParams(host.dp(20), host.dp(20), Gravity.CENTER)
                )
            }
            addView(
                actionContainer,
                LinearLayout.LayoutParams(host.dp(40), host.dp(40))
            )

            addView(
                SeekBar(context).apply {
                    // The seek bar runs from 0, so values are shifted by the stream minimum.
                    max = (rangeState.max - rangeState.min).coerceAtLeast(1)
                    // Example: with min 1, max 7 and current 3, the bar max is 6 and progress is
                    // 2; dragging to 6 sends 7 to the callback.
                    progress = (rangeState.current - rangeState.min).coerceIn(0, max)
                    splitTrack = false
                    // Calling mutate gives this bar its own drawable state, so the tint does not
                    // carry over to other views that share the same drawable.
                    thumb.mutate().setTint(host.primaryTextColor(visualStyle))
                    progressDrawable.mutate().setTint(host.primaryTextColor(visualStyle))
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                            // Skips progress changes made in code, so only user drags change the
                            // system volume.
                            if (!fromUser) return
                            onValueChanged(progress + rangeState.min)
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

                        override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
                    })
                },
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply { marginStart = host.dp(14) }
            )
        }
    }

    /**
     * Clamps the audio manager's figures into a usable range. Max is raised to at least min + 1 so
     * the slider never has an empty span, and current is kept inside min..max. Example: a stream
     * reporting min 0, max 0 and current 3 yields 0, 1 and 1.
     */
    private fun resolveVolumeRangeState(streamType: Int): SliderRangeState {
        val min = host.audioManager.getStreamMinVolume(streamType)
        val max = host.audioManager.getStreamMaxVolume(streamType).coerceAtLeast(min + 1)
        val current = host.audioManager.getStreamVolume(streamType).coerceIn(min, max)
        return SliderRangeState(min, max, current)
    }

    /**
     * Passes no flags, so the system shows no volume UI and plays no sound for the change.
     */
    private fun setStreamVolume(streamType: Int, value: Int) {
        host.audioManager.setStreamVolume(streamType, value, 0)
    }

    /**
     * Takes the first usable value in this order: the non-blank stored description, the non-blank
     * stored main condition, then the display name of the stored weather type. It ends with a
     * fixed fallback text when all are missing or the stored type is not recognized.
     */
    private fun resolveWeatherPanelLabel(): String {
        return host.preferencesManager.lastWeatherDescription
            ?.takeIf { it.isNotBlank() }
            ?: host.preferencesManager.lastWeatherMain
                ?.takeIf { it.isNotBlank() }
            ?: WeatherType.fromStoredName(host.preferencesManager.currentWeatherType)?.displayName
            ?: "暂无天气"
    }

    /**
     * Does nothing when the repository finds no wallpaper for the current condition. Otherwise it
     * first sends the video URI to the wallpaper service, then opens the system live wallpaper
     * picker preset to that service. The new-task flag lets the start work from a non-activity
     * context. A failed start is swallowed, and the popup collapses to its bar either way.
     */
    private fun applyCurrentMappedWeatherWallpaper() {
        val wallpaper = createWallpaperRepository().getWallpaperForCurrentCondition() ?: return
        VideoWallpaperService.pushVideoUpdate(host.context, wallpaper.videoUri)
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
            putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(host.context, VideoWallpaperService::class.java)
            )
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { host.context.startActivity(intent) }
        host.collapseToBar()
    }

    /**
     * Creates a new repository and new data sources on every call, so nothing is cached between
     * taps.
     */
    private fun createWallpaperRepository(): WallpaperRepository {
        return WallpaperRepository(
            WallpaperLocalDataSource(host.context),
            WeatherRemoteDataSource(host.preferencesManager),
            host.preferencesManager
        )
    }

    /**
     * A null reading becomes a dashed placeholder. Otherwise the value goes through the shared
     * temperature format and gets a Celsius sign.
     */
    private fun formatWeatherTemperature(value: Float?): String {
        return value?.let { "${WEATHER_TEMPERATURE_FORMAT.format(it)}℃" } ?: "--℃"
    }

    /**
     * Shows 24-hour hours and minutes in the device's default time zone, taken once when the page
     * is built.
     */
    private fun formatWeatherPanelTime(): String {
        return DateFormat.format("HH:mm", System.currentTimeMillis()).toString()
    }

}
