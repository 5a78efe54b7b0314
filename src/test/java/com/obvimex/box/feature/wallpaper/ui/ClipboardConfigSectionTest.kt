/*
 * Exercises the clipboard memory section against the real ClipboardManager and
 * ClipboardMemoryRepository under Robolectric. copy puts plain text on the system clipboard.
 * waitForText polls the semantics tree, because list changes may appear only after a later frame.
 * Each test checks both the list on screen and the order the repository returns, which is newest
 * first.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.foundation.layout.Column
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.feature.clipboard.ClipboardMemoryRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class ClipboardConfigSectionTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val clipboard = context.getSystemService(ClipboardManager::class.java)!!

    private fun copy(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("test", text))

    /**
     * waitUntil fails the test if no node with this exact text shows up within 5000 ms.
     * onAllNodesWithText is used so that zero matches count as "not yet" instead of throwing.
     */
    private fun waitForText(text: String) = composeRule.waitUntil(5_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aCopiedTextShowsUpInTheClipboardList() {
        copy("第一段文字")
        composeRule.setContent { Column { ToolSection(ToolboxFeature.CLIPBOARD) } }
        // Opening the page remembers what is on the clipboard.
        waitForText("第一段文字")

        copy("第二段文字")
        composeRule.onNodeWithText("记忆当前剪切板").performClick()
        waitForText("第二段文字")
        composeRule.onNodeWithText("已记忆当前剪切板内容").assertExists()
        // The item remembered by the button comes before the one remembered when the page opened,
        // so the repository lists the newest item first.
        assertEquals(listOf("第二段文字", "第一段文字"), ClipboardMemoryRepository.items(context).map { it.text })
    }

    @Test
    fun copyPutsTheItemBackOnTheSystemClipboardAndDeleteRemovesOnlyIt() {
        // The items are remembered oldest first, so the newer one heads the list. The system
        // clipboard then holds the newer text, so copying the older item visibly changes it.
        ClipboardMemoryRepository.remember(context, "旧的一条")
        ClipboardMemoryRepository.remember(context, "新的一条")
        copy("新的一条")
        composeRule.setContent { Column { ToolSection(ToolboxFeature.CLIPBOARD) } }
        waitForText("旧的一条")

        // Items are newest first, so the second 复制/删除 pair belongs to the older item.
        composeRule.onAllNodesWithText("复制")[1].performClick()
        waitForText("已复制到系统剪切板")
        assertEquals("旧的一条", clipboard.primaryClip?.getItemAt(0)?.text?.toString())

        composeRule.onAllNodesWithText("删除")[1].performClick()
        waitForText("已删除该条记录")
        composeRule.onNodeWithText("旧的一条").assertDoesNotExist()
        // Only the older entry was deleted; the newer one is still stored.
        assertEquals(listOf("新的一条"), ClipboardMemoryRepository.items(context).map { it.text })
    }
}
