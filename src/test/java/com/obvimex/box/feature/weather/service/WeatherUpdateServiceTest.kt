/*
 * Runs WeatherUpdateService under Robolectric against WeatherStandInServer, which serves a single
 * rainy place. The success test grants location permission, feeds in a GPS fix near that place and
 * writes three video files. It then checks the broadcast video, the stored weather and the weather
 * panel. The failure test grants nothing and checks the failure notification while the earlier
 * stored weather stays as it was. setUp moves the default time zone so local time is about 01:00,
 * and tearDown restores it and stops the server.
 */
package com.obvimex.box.feature.weather.service

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.wallpaper.service.VideoWallpaperService
import java.io.File
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.icylivex.IcyLiveXHost
import stubs.weather.WeatherStandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WeatherUpdateServiceTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val savedTimeZone = TimeZone.getDefault()
    private val prefs = SharedPreferencesManager(context)
    private val server = WeatherStandInServer.startForApp(
        context,
        "test-key",
        WeatherStandInServer.Place(30.25, 120.17, "Hangzhou", 500, "Rain", "light rain", 12.5, 11.0, 28800),
    )

    @Before
    fun setUp() {
        // The device clock reads about 01:00, which is night for the time-of-day rule.
        val offsetHours = Math.floorMod(1 - LocalTime.now(ZoneOffset.UTC).hour + 12, 24) - 12
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offsetHours)))
    }

    @After
    fun tearDown() {
        TimeZone.setDefault(savedTimeZone)
        server.stop()
    }

    @Test
    fun rainAtNightPushesTheNightRainVideoAndStoresTheWeather() {
        val host = IcyLiveXHost.install(context)
        prefs.setWeatherWallpaperPanelVisible(true)
        prefs.setLastWeatherLocationName(null)
        // Writes night-rain, night-sunny and day-rain files of a few bytes each. Rain at night
        // must select the night-rain file over the other two.
        val videos = File(context.filesDir, "weather_videos").apply { mkdirs() }
        listOf("video_night_rain_light.mp4", "video_night_sunny.mp4", "video_day_rain_light.mp4")
            .forEach { File(videos, it).writeBytes(byteArrayOf(0, 0, 0, 24)) }
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locationManager.setLocationEnabled(true)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 30.26
                longitude = 120.16
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )

        // Creates the service and delivers one start command with flags 0 and start id 1.
        val service = Robolectric.buildService(WeatherUpdateService::class.java).create().startCommand(0, 1)
        // Takes the newest push broadcast, so if the service sent several, the final choice is the
        // one checked.
        val pushed = awaitMain {
            shadowOf(context).broadcastIntents.lastOrNull { it.action == VideoWallpaperService.ACTION_PUSH_VIDEO_UPDATE }
        }
        service.destroy()

        assertTrue(pushed.getStringExtra(VideoWallpaperService.EXTRA_VIDEO_URI)!!.endsWith("/video_night_rain_light.mp4"))
        // The served light-rain report is stored under the type name LIGHT_RAIN.
        assertEquals("LIGHT_RAIN", prefs.getCurrentWeatherType())
        // Celsius as sent, so the request asked for metric units.
        assertEquals(12.5f, prefs.getLastWeatherTemperatureC()!!, 0.001f)
        assertTrue(prefs.getLastWeatherStatusSummary()!!.startsWith("Hangzhou · "))
        // The weather panel is re-sent with the new weather.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Hangzhou", host.element("icybox_weather_wallpaper", "weather_location")?.getString("valueText"))
    }

    @Test
    fun failedLocationKeepsTheLastWeatherAndSaysWhy() {
        // Seeds an earlier successful reading. The summary, temperature and type must all be
        // unchanged after the failed run.
        prefs.setLastWeatherStatusSummary("Hangzhou · 08:00 · light rain 12°C · 卫星定位")
        prefs.setLastWeatherTemperatureC(12f)
        prefs.setCurrentWeatherType("LIGHT_RAIN")

        // No location permission is granted.
        val service = Robolectric.buildService(WeatherUpdateService::class.java).create().startCommand(0, 1)
        val notificationManager = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Reads the text of every posted notification until one starts with the location-failure
        // prefix.
        val status = awaitMain {
            notificationManager.allNotifications
                .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
                .firstOrNull { it.startsWith("定位失败") }
        }
        service.destroy()

        assertEquals("定位失败：请先授予位置权限", status)
        assertEquals("Hangzhou · 08:00 · light rain 12°C · 卫星定位", prefs.getLastWeatherStatusSummary())
        assertEquals(12f, prefs.getLastWeatherTemperatureC()!!, 0.001f)
        assertEquals("LIGHT_RAIN", prefs.getCurrentWeatherType())
    }

    // Runs the main looper, where the service works, until the value shows up; the weather request
    // itself runs on other threads.
    private fun <T : Any> awaitMain(read: () -> T?): T {
        // Gives up after 10 s of wall-clock time. Each pass idles the main looper, checks the
        // value and sleeps 20 ms. On timeout it throws an AssertionError, which fails the test.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
