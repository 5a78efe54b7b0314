/*
 * Fills in the self-reminder editor and checks what IcySelfNotifyRepository stores. One test saves
 * a valid daily reminder and compares both its stored hour and its schedule text with the message
 * on screen. The other enters a start date that cannot be parsed and confirms that the format hint
 * appears and the stored list does not change.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.foundation.layout.Column
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.feature.selfnotify.IcySelfNotifyRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h3000dp")
@RunWith(RobolectricTestRunner::class)
class SelfNotifyConfigSectionTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Finds the single node whose text matches the label; onNode fails if none or several match.
     */
    private fun field(label: String) = composeRule.onNode(hasText(label))

    @Test
    fun savingTheEditorStoresTheReminder() {
        composeRule.setContent { Column { ToolSection(ToolboxFeature.SELF_NOTIFY) } }
        field("标题").performTextInput("站起来")
        field("开始日期").performTextClearance()
        field("开始日期").performTextInput("2030-01-01")
        field("结束日期").performTextClearance()
        field("结束日期").performTextInput("2030-12-31")
        // The hour 7 comes back zero-padded as 07:00. The minute field is never touched and reads
        // 00.
        field("时").performTextClearance()
        field("时").performTextInput("7")
        composeRule.onNodeWithText("保存").performClick()

        val saved = IcySelfNotifyRepository.items(context).single { it.title == "站起来" }
        assertEquals(7, saved.hour)
        assertEquals("2030-01-01 至 2030-12-31 / 每天 / 07:00", saved.getScheduleText())
        composeRule.onNodeWithText("已保存：2030-01-01 至 2030-12-31 / 每天 / 07:00").assertExists()
    }

    @Test
    fun aDateThatDoesNotParseSavesNothing() {
        composeRule.setContent { Column { ToolSection(ToolboxFeature.SELF_NOTIFY) } }
        // Takes a snapshot before saving. Comparing the whole list afterwards catches any item
        // that was added, not just one with a particular title.
        val before = IcySelfNotifyRepository.items(context)
        field("开始日期").performTextClearance()
        field("开始日期").performTextInput("明天")
        composeRule.onNodeWithText("保存").performClick()

        composeRule.onNodeWithText("日期格式应为 2025-01-31").assertExists()
        assertTrue(IcySelfNotifyRepository.items(context) == before)
    }
}
