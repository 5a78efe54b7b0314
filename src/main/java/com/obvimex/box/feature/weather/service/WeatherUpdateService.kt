package com.obvimex.box.feature.weather.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import com.obvimex.box.core.device.LocationResolveResult
import com.obvimex.box.core.device.LocationResolver
import com.obvimex.box.feature.wallpaper.service.VideoWallpaperService
import com.obvimex.box.feature.weather.data.local.WallpaperLocalDataSource
import com.obvimex.box.feature.weather.data.model.WallpaperItem
import com.obvimex.box.feature.weather.data.remote.WeatherRemoteDataSource
import com.obvimex.box.feature.weather.data.repository.WallpaperRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps the weather wallpaper current: locates the device, fetches the weather, stores it as the
 * last weather, pushes the video for that weather and the time of day to VideoWallpaperService, then
 * runs again at the next time-of-day boundary or after the refresh interval, whichever comes first.
 */
class WeatherUpdateService : Service() {

    private lateinit var preferencesManager: SharedPreferencesManager
    private lateinit var wallpaperRepository: WallpaperRepository

    // Main, because the location callbacks and the wallpaper broadcast run there; the network call
    // moves itself to IO inside refreshWeather.
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var updateJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        preferencesManager = SharedPreferencesManager(this)
        wallpaperRepository = WallpaperRepository(
            WallpaperLocalDataSource(this),
            WeatherRemoteDataSource(preferencesManager),
            preferencesManager
        )
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A location-type foreground start throws when the location permission is missing; the
        // service then stops instead of running past the start deadline.
        val started = runCatching { startForeground(NOTIFICATION_ID, createNotification("正在更新天气壁纸")) }
            .onFailure { Log.e(TAG, "Unable to enter foreground", it) }
            .isSuccess
        if (!started) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A new start command refreshes now and restarts the schedule from there.
        updateJob?.cancel()
        updateJob = serviceScope.launch {
            while (isActive) {
                updateOnce()
                delay(minOf(wallpaperRepository.millisUntilNextTimeOfDayBoundary(), WEATHER_REFRESH_INTERVAL_MS))
            }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    private suspend fun updateOnce() {
        val status = when (val located = LocationResolver.resolveCurrentLocation(this)) {
            // The last weather stays as stored; only the status tells why it was not renewed.
            is LocationResolveResult.Failure -> {
                pushWallpaper(wallpaperRepository.getSunnyFallbackWallpaperForCurrentTime())
                "定位失败：${located.message}"
            }
            is LocationResolveResult.Success -> {
                val result = wallpaperRepository.refreshWeather(located.location)
                if (result == null) {
                    // As the weather page says: without live weather, the time of day's sunny video.
                    pushWallpaper(wallpaperRepository.getSunnyFallbackWallpaperForCurrentTime())
                    if (preferencesManager.getOpenWeatherApiKey().isBlank()) {
                        "请先填写 OpenWeather API Key"
                    } else {
                        "天气获取失败，已使用当前时段的晴天视频"
                    }
                } else {
                    val snapshot = result.snapshot
                    val summary = WeatherStatusFormatter.formatStatusSummary(snapshot, located.source)
                    preferencesManager.setLastWeatherStatusSummary(summary)
                    preferencesManager.setLastWeatherLocationName(snapshot.locationName)
                    preferencesManager.setLastWeatherDescription(snapshot.weatherDescription)
                    preferencesManager.setLastWeatherMain(snapshot.weatherMain)
                    preferencesManager.setLastWeatherTemperatureC(snapshot.temperatureC.toFloat())
                    preferencesManager.setLastWeatherFeelsLikeC(snapshot.feelsLikeC.toFloat())
                    preferencesManager.setLastWeatherTimezoneOffsetSeconds(snapshot.timezoneOffsetSeconds)
                    pushWallpaper(
                        wallpaperRepository.getWallpaperForWeather(result.wallpaperWeatherType)
                            ?: wallpaperRepository.getSunnyFallbackWallpaperForCurrentTime()
                    )
                    summary
                }
            }
        }
        Log.d(TAG, status)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, createNotification(status))
        IcyBoxControlPanelRegistrar.registerOrUpdatePanel(this, "icybox_weather_wallpaper")
    }

    private fun pushWallpaper(wallpaper: WallpaperItem?) {
        // No video configured for this time of day: the wallpaper keeps what it plays.
        wallpaper ?: return
        VideoWallpaperService.pushVideoUpdate(this, wallpaper.videoUri)
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "天气壁纸服务",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "按定位获取天气，并切换对应时段和天气的视频壁纸"
        }
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private fun createNotification(text: String): Notification {
        val intent = PendingIntent.getActivity(
            this,
            0,
            // The app's launcher entry, so a tap opens the app where it is.
            packageManager.getLaunchIntentForPackage(packageName) ?: Intent(),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("天气壁纸")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(intent)
            .build()
    }

    companion object {
        private const val TAG = "WeatherUpdateService"
        private const val CHANNEL_ID = "weather_update_service"
        private const val NOTIFICATION_ID = 1004
        private const val WEATHER_REFRESH_INTERVAL_MS = 60 * 60 * 1000L

        fun start(context: Context): Boolean {
            return try {
                ContextCompat.startForegroundService(context, Intent(context, WeatherUpdateService::class.java))
                true
            } catch (error: Exception) {
                Log.e(TAG, "Unable to start weather update service", error)
                false
            }
        }
    }
}
