/*
 * Picks a screenshot through the framed-screenshot section and checks that the chosen URI keeps a
 * persisted read grant. The picker request is taken from the shadow activity. It is answered with
 * RESULT_OK and a data Intent carrying the URI. ContentResolver.persistedUriPermissions must then
 * list exactly that URI.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h3000dp")
@RunWith(RobolectricTestRunner::class)
class FramedScreenshotConfigSectionTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aPickedScreenshotKeepsItsReadGrantForLaterRuns() {
        composeRule.setContent { Column { ToolSection(ToolboxFeature.FRAMED_SCREENSHOT) } }
        composeRule.onNodeWithText("选择截图").performClick()
        composeRule.waitForIdle()
        // The first activity started for result is the picker. Its Intent is passed back unchanged
        // so Robolectric can route the result to the launcher that asked for it.
        val request = shadowOf(composeRule.activity).nextStartedActivityForResult
        val shot = Uri.parse("content://com.android.providers.media.documents/document/image%3A42")
        // The result carries the URI in the Intent's data, the form a single-document pick
        // returns.
        shadowOf(composeRule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(shot))

        composeRule.onNodeWithText("已选择截图").assertExists()
        // The address is stored and read again after a restart, so its grant must be persisted.
        assertEquals(listOf(shot), composeRule.activity.contentResolver.persistedUriPermissions.map { it.uri })
    }
}
