/*
 * Picks a local wallpaper from a time-of-day period and a weather type, and refreshes that weather
 * type from the remote source. The device clock is cut at 06:00, 09:00, 17:00 and 20:00.
 * refreshWeather stores the fetched type by enum name in preferences. getCachedWeatherType reads
 * that name back, and the lookups pass the type through resolveForTimeOfDay before querying the
 * local source.
 */
package com.obvimex.box.feature.weather.data.repository

import android.location.Location
import android.util.Log
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.weather.data.local.WallpaperLocalDataSource
import com.obvimex.box.feature.weather.data.model.TimeOfDay
import com.obvimex.box.feature.weather.data.model.WallpaperItem
import com.obvimex.box.feature.weather.data.model.WeatherType
import com.obvimex.box.feature.weather.data.remote.WeatherApiResult
import com.obvimex.box.feature.weather.data.remote.WeatherRemoteDataSource
import com.obvimex.box.feature.weather.data.remote.WeatherSnapshot
import java.time.Duration
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository for handling wallpaper data and weather refresh logic.
 */
class WallpaperRepository(
    private val localDataSource: WallpaperLocalDataSource,
    private val remoteDataSource: WeatherRemoteDataSource,
    private val preferencesManager: SharedPreferencesManager
) {

    companion object {
        private const val TAG = "WallpaperRepository"
    }

    /**
     * Determine current time of day based on system clock.
     * 
     * @return Current time period (SUNRISE, DAY, SUNSET, or NIGHT)
     */
    fun getCurrentTimeOfDay(): TimeOfDay {
        // Uses the device's default-zone clock, not the snapshot's timezoneOffsetSeconds. isBefore
        // is strict, so each boundary belongs to the later period: 05:59 is NIGHT, 06:00 is
        // SUNRISE, 17:00 is SUNSET and 20:00 onward is NIGHT.
        val time = LocalTime.now()
        val sunriseStart = LocalTime.of(6, 0)
        val dayStart = LocalTime.of(9, 0)
        val sunsetStart = LocalTime.of(17, 0)
        val nightStart = LocalTime.of(20, 0)
        
        return when {
            time.isBefore(sunriseStart) -> TimeOfDay.NIGHT
            time.isBefore(dayStart) -> TimeOfDay.SUNRISE
            time.isBefore(sunsetStart) -> TimeOfDay.DAY
            time.isBefore(nightStart) -> TimeOfDay.SUNSET
            else -> TimeOfDay.NIGHT
        }
    }

    fun millisUntilNextTimeOfDayBoundary(): Long {
        val now = LocalTime.now()
        // These cut-offs must stay equal to those in getCurrentTimeOfDay, or the delay would not
        // end at a period change.
        val next = when {
            now.isBefore(LocalTime.of(6, 0)) -> LocalTime.of(6, 0)
            now.isBefore(LocalTime.of(9, 0)) -> LocalTime.of(9, 0)
            now.isBefore(LocalTime.of(17, 0)) -> LocalTime.of(17, 0)
            now.isBefore(LocalTime.of(20, 0)) -> LocalTime.of(20, 0)
            else -> LocalTime.MIDNIGHT
        }
        // From 20:00 on, the next boundary is the following midnight. MIDNIGHT is 00:00 of the
        // same day, so measuring to it would give a negative delay; the code measures to
        // LocalTime.MAX and adds one millisecond instead. At 21:00 this gives 10,799,999 + 1 =
        // 10,800,000 ms. At 08:30 the else branch gives 1,800,000 ms.
        val delayMillis = if (next == LocalTime.MIDNIGHT) {
            Duration.between(now, LocalTime.MAX).toMillis() + 1L
        } else {
            Duration.between(now, next).toMillis()
        }
        return delayMillis.coerceAtLeast(0L)
    }
    
    /**
     * Refresh weather data from the API and persist the mapped app weather type.
     *
     * @return The fetched snapshot with the wallpaper weather type, or null on failure.
     */
    suspend fun refreshWeather(location: Location): WeatherRefreshResult? {
        // The period is read once, before switching to the IO dispatcher, so the result reflects
        // when the call started.
        val timeOfDay = getCurrentTimeOfDay()
        return withContext(Dispatchers.IO) {
            try {
                when (val result = remoteDataSource.fetchCurrentWeather(location.latitude, location.longitude)) {
                    is WeatherApiResult.Success -> {
                        val weatherType = result.snapshot.weatherType
                        // Stores the unresolved type, so readers resolve it again for the period
                        // current when they read. The returned result carries the type already
                        // resolved for timeOfDay.
                        saveCurrentWeatherType(weatherType)
                        WeatherRefreshResult(
                            snapshot = result.snapshot,
                            wallpaperWeatherType = weatherType.resolveForTimeOfDay(timeOfDay)
                        )
                    }
                    // A missing key or an API failure returns null without touching the stored
                    // weather type.
                    WeatherApiResult.MissingApiKey -> {
                        Log.w(TAG, "OpenWeather API key is missing")
                        null
                    }
                    is WeatherApiResult.Failure -> {
                        Log.e(TAG, "Error fetching weather data: ${result.message}")
                        null
                    }
                }
            } catch (e: Exception) {
                // An exception from the fetch, the save or resolveForTimeOfDay is logged here and
                // also turns into null.
                Log.e(TAG, "Error refreshing weather", e)
                null
            }
        }
    }
    
    /**
     * Get the cached weather type, or SUNNY when none is stored.
     */
    fun getCachedWeatherType(): WeatherType {
        // When no name is stored, the Elvis operator supplies SUNNY.
        return preferencesManager.getCurrentWeatherType()
            ?.let { WeatherType.fromStoredName(it) }
            ?: WeatherType.SUNNY
    }

    /**
     * Gets the wallpaper for the current time and current weather.
     */
    fun getWallpaperForCurrentCondition(): WallpaperItem? {
        // Computed once and used for both arguments, so near a boundary both still refer to the
        // same period.
        val timeOfDay = getCurrentTimeOfDay()
        return localDataSource.getWallpaperByTimeAndWeather(
            timeOfDay = timeOfDay,
            weatherType = getCachedWeatherType().resolveForTimeOfDay(timeOfDay)
        )
    }

    /**
     * Unlike the other lookups, SUNNY is passed without resolveForTimeOfDay.
     */
    fun getSunnyFallbackWallpaperForCurrentTime(): WallpaperItem? {
        return localDataSource.getWallpaperByTimeAndWeather(
            timeOfDay = getCurrentTimeOfDay(),
            weatherType = WeatherType.SUNNY
        )
    }

    fun getWallpaperForWeather(weatherType: WeatherType): WallpaperItem? {
        val timeOfDay = getCurrentTimeOfDay()
        return localDataSource.getWallpaperByTimeAndWeather(
            timeOfDay = timeOfDay,
            weatherType = weatherType.resolveForTimeOfDay(timeOfDay)
        )
    }

    /**
     * Persists the enum name, so renaming a WeatherType constant changes what getCachedWeatherType
     * can read back.
     */
    private fun saveCurrentWeatherType(weatherType: WeatherType) {
        preferencesManager.setCurrentWeatherType(weatherType.name)
    }

    /**
     * snapshot.weatherType keeps the fetched type, while wallpaperWeatherType is that type
     * resolved for the period.
     */
    data class WeatherRefreshResult(
        val snapshot: WeatherSnapshot,
        val wallpaperWeatherType: WeatherType
    )
}
