/*
 * Builds a one-line weather status from a snapshot and its location source, joined by " · ". The
 * local time uses the snapshot's timezone offset when one is present, and the system zone
 * otherwise.
 */
package com.obvimex.box.feature.weather.service

import com.obvimex.box.core.device.LocationSource
import com.obvimex.box.feature.weather.data.remote.WeatherSnapshot
import java.text.DecimalFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object WeatherStatusFormatter {
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * Keeps at most one decimal digit, so 21.46 becomes "21.5" and 20.0 becomes "20".
     */
    private val temperatureFormatter = DecimalFormat("0.#")

    fun formatStatusSummary(
        snapshot: WeatherSnapshot,
        locationSource: LocationSource
    ): String {
        val city = snapshot.locationName.ifBlank { "当前位置" }
        val time = resolveLocationTime(snapshot.timezoneOffsetSeconds)
        // Takes the description, then main, then the weather type's display name, using the first
        // one that is not blank.
        val weather = snapshot.weatherDescription
            .ifBlank { snapshot.weatherMain.ifBlank { snapshot.weatherType.displayName } }
        val temperature = "${temperatureFormatter.format(snapshot.temperatureC)}°C"
        return "$city · $time · $weather $temperature · ${locationSource.displayName}"
    }

    private fun resolveLocationTime(timezoneOffsetSeconds: Int?): String {
        val now = Instant.now()
        // ZoneOffset.ofTotalSeconds throws for offsets beyond ±18 hours, so such values also fall
        // back to the system zone.
        return runCatching {
            if (timezoneOffsetSeconds != null) {
                val offset = ZoneOffset.ofTotalSeconds(timezoneOffsetSeconds)
                now.atOffset(offset).format(timeFormatter)
            } else {
                now.atZone(ZoneId.systemDefault()).format(timeFormatter)
            }
        }.getOrElse {
            now.atZone(ZoneId.systemDefault()).format(timeFormatter)
        }
    }
}
