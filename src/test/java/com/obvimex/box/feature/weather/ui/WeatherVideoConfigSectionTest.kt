/*
 * Checks, under Robolectric, that WeatherVideoConfigSection copies a video chosen through an
 * activity result into app storage. The test composes the section with a real
 * WallpaperLocalDataSource and a status callback. It taps 白天 and then the first 导入视频 button, and
 * answers the started request with a 64-byte cache file. It then waits for the status message and
 * the 已导入视频 label before checking the copy under filesDir.
 */
package com.obvimex.box.feature.weather.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obvimex.box.feature.weather.data.local.WallpaperLocalDataSource
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h3000dp")
@RunWith(RobolectricTestRunner::class)
class WeatherVideoConfigSectionTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aPickedVideoIsImportedIntoItsSlot() {
        val activity = composeRule.activity
        // Holds bytes 0 to 63, so the stored copy checked at the end must be exactly 64 bytes
        // long.
        val video = File(activity.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        var status = ""
        composeRule.setContent {
            Column { WeatherVideoConfigSection(WallpaperLocalDataSource(activity), { status = it }) }
        }
        composeRule.onNodeWithText("白天").performClick()
        composeRule.onAllNodesWithText("导入视频")[0].performClick()
        composeRule.waitForIdle()

        // Robolectric records the launch without opening anything, and the same intent is answered
        // with RESULT_OK and the file's URI.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        composeRule.waitUntil(5_000) { status.endsWith("已导入天气视频") }

        // The slot list is read again after the import, so the card now shows the video.
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithText("已导入视频").fetchSemanticsNodes().isNotEmpty() }
        val stored = File(activity.filesDir, "weather_videos").listFiles().orEmpty()
        // single() fails if weather_videos holds no file or more than one.
        assertEquals(64L, stored.single().length())
    }
}
