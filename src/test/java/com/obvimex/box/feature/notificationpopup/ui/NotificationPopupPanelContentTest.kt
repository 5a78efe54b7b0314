/*
 * Compose UI tests for NotificationPopupSettingsPage. Each test edits the page through semantics
 * actions, then checks what was written to the preferences' notificationPopupSystemControlItems.
 * setUp resets that list to the default items before composing, so every test starts from the same
 * pool. Two tests follow the stored data further: one builds the custom panel page in
 * NotificationPopupListenerService and taps its shortcut, the other resolves the device panel with
 * DevicePanelInfoResolver.
 */
package com.obvimex.box.feature.notificationpopup.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.notificationPopupSystemControlItems
import com.obvimex.box.core.device.DevicePanelInfoResolver
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlPage
import com.obvimex.box.feature.notificationpopup.service.NotificationPopupListenerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationPopupPanelContentTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val prefs = SharedPreferencesManager.getInstance(context)

    @Before
    fun setUp() {
        // The preferences manager is cached across tests: start from the default pool.
        prefs.notificationPopupSystemControlItems = NotificationSystemControlItem.defaultItems()
        // The page sits in a scrolling column, as in FeaturePage that hosts it. (No size qualifier:
        // with one, Robolectric freezes on text fields in dialogs, robolectric#8460.)
        composeRule.setContent {
            // The scrolling column lets performScrollTo and performScrollToNode reach items below
            // the first screen.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) { NotificationPopupSettingsPage() }
        }
    }

    @Test
    fun shortcutsPickedForACustomPanelAreStoredAndShownOnItsPopupPage() {
        // Installed before the picker opens, so it can appear among the shortcut candidates.
        installLauncherApp("com.example.chat", "Chat")

        // Adds a blank custom panel, opens its content settings, then opens the picker for at most
        // 12 shortcut apps.
        composeRule.onNodeWithText("添加空白面板").performScrollTo().performClick()
        composeRule.onNodeWithText("内容").performScrollTo().performClick()
        composeRule.onNodeWithText("选择快捷应用（最多 12 个）").performClick()
        // Waits up to 20 seconds for the app label Chat to appear in the picker.
        composeRule.waitUntil(20_000) { composeRule.onAllNodesWithText("Chat").fetchSemanticsNodes().isNotEmpty() }
        // The toggleable node next to the Chat label selects that app.
        composeRule.onNode(isToggleable() and hasAnySibling(hasText("Chat"))).performClick()

        // single() requires exactly one custom panel, the one just added.
        val panel = prefs.notificationPopupSystemControlItems.single { it.isCustomPanel }
        assertEquals(listOf("com.example.chat"), panel.shortcutPackages)
        // The popup's custom page now holds a shortcut cell that launches the app.
        val service = Robolectric.buildService(NotificationPopupListenerService::class.java).create().get()
        val page = service.extendedPanels.createCustomPanelControlPage(panel, NotificationPopupVisualStyle.CLASSIC)
        // The page's only clickable view is the shortcut cell for the chosen app.
        descendants(page).single { it.isClickable }.performClick()
        // The launched activity belongs to the chosen package.
        assertEquals("com.example.chat", shadowOf(context).nextStartedActivity.component?.packageName)
    }

    @Test
    fun devicePanelFieldsTypedOnThePageAreStoredAndResolved() {
        // Opens the device panel's edit dialog, whose fields carry the device name and memory
        // labels.
        composeRule.onNodeWithText("编辑").performScrollTo().performClick()
        typeInto("设备名", "Studio Phone")
        typeInto("内存", "12GB+256GB")
        // Saving writes the typed values into the device panel entry.
        composeRule.onNodeWithText("保存").performClick()

        val config = prefs.notificationPopupSystemControlItems
            .single { it.page == NotificationSystemControlPage.DEVICE_PANEL }.devicePanel
        // For fields the user filled in, the resolver returns them exactly as typed.
        val resolved = DevicePanelInfoResolver.resolve(context, config)
        assertEquals("Studio Phone", resolved.deviceName)
        assertEquals("12GB+256GB", resolved.memory)
    }

    @Test
    fun draggingAControlPoolRowDownStoresTheNewOrder() {
        // The first handle belongs to the music row, first in the default pool.
        val handle = composeRule.onAllNodesWithContentDescription("拖动排序")[0].performScrollTo()
        handle.performTouchInput {
            down(center)
            // Ten moves of 20 px drag the handle 200 px down in small steps.
            repeat(10) { moveBy(Offset(0f, 20f)) }
            up()
        }

        val pages = prefs.notificationPopupSystemControlItems.map { it.page }
        // An index above 0 means music left first place; -1, if music vanished, fails too.
        assertTrue(pages.toString(), pages.indexOf(NotificationSystemControlPage.MUSIC) > 0)
    }

    private fun typeInto(label: String, text: String) {
        // Matches an editable node whose text semantics include the label.
        val field = hasSetTextAction() and hasText(label)
        // Scrolls the scrollable container until that field is in view, then types into it.
        composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(field)
        composeRule.onNode(field).performTextInput(text)
    }

    /**
     * Registers a package whose label is set through nonLocalizedLabel, so it resolves to the
     * given text without resources.
     */
    private fun installLauncherApp(packageName: String, label: String) {
        val activity = ComponentName(packageName, "$packageName.MainActivity")
        shadowOf(context.packageManager).apply {
            installPackage(PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = ApplicationInfo().apply {
                    this.packageName = packageName
                    nonLocalizedLabel = label
                }
            })
            addActivityIfNotPresent(activity)
            // The MAIN/LAUNCHER filter makes the activity show up in launcher-app queries.
            addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /**
     * Pre-order walk of the view and all of its descendants.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())
}
