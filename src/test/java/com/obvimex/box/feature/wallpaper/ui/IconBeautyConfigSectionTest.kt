/*
 * Opens the icon-beauty section on a device with no icon pack installed and taps the circle shape.
 * It checks that IcyIconBeautifier.MASK_CIRCLE is written through SharedPreferencesManager and
 * that the update message appears, so the shape choice works even when the pack list is empty.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.foundation.layout.Column
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.iconbeauty.IcyIconBeautifier
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class IconBeautyConfigSectionTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun choosingAShapeStoresItForTheRenderedIcons() {
        composeRule.setContent { Column { ToolSection(ToolboxFeature.ICON_BEAUTY) } }
        composeRule.onNodeWithText("未找到已安装的图标包").assertExists()

        composeRule.onNodeWithText("圆形").performClick()

        assertEquals(IcyIconBeautifier.MASK_CIRCLE, SharedPreferencesManager.getInstance(context).getIconBeautyMask())
        composeRule.onNodeWithText("已更新图标形状").assertExists()
    }
}
