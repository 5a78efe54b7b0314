/*
 * Opens the device-info page through ToolFeaturePage and waits up to 10 seconds for the basic-info
 * heading, since the snapshot may take time to appear. It then taps copy-all and reads the text
 * back from the system clipboard. The checks fix the copied text's first line and its leading
 * device-name field, and require a model field somewhere in it.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h3000dp")
@RunWith(RobolectricTestRunner::class)
class DeviceInfoConfigSectionTest {
    @get:Rule
    val composeRule = createComposeRule()

    @Test
    fun pageShowsTheSnapshotAndCopiesItAsText() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        composeRule.setContent { ToolFeaturePage(ToolboxFeature.DEVICE_INFO) {} }
        composeRule.waitUntil(10_000) { composeRule.onAllNodes(hasText("基本信息")).fetchSemanticsNodes().isNotEmpty() }

        composeRule.onNodeWithText("复制全部").performClick()

        composeRule.onNodeWithText("已复制完整设备信息").assertExists()
        val copied = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The copied text doubles as the failure message, so a failed check prints what actually
        // landed on the clipboard.
        assertTrue(copied, copied.startsWith("冰云设备信息\n设备名称："))
        assertTrue(copied, copied.contains("机型："))
    }
}
