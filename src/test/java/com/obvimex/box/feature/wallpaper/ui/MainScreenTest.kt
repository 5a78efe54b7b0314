/*
 * Drives MainScreen end to end: search, opening a feature, favourites, launch parameters, the
 * account drawer and the control-panel switches. Before each test the default preferences get the
 * AuthStandInServer base URL under AuthRemoteDataSource.KEY_AUTH_BASE_URL, and stopServer shuts
 * the server down afterwards. The panel tests install IcyLiveXHost on the application. After each
 * change they idle the main looper for 2 seconds so the debounced sends arrive before the host is
 * inspected.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.IcyControlPanelLanguage
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.auth.data.model.AuthSession
import com.obvimex.box.feature.auth.data.remote.AuthGatewayResult
import com.obvimex.box.feature.auth.data.remote.AuthRemoteDataSource
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.auth.AuthStandInServer
import stubs.icylivex.IcyLiveXHost
import java.time.Duration

// Tall enough for all 26 toolbox rows to be composed at once.
@Config(qualifiers = "w411dp-h3000dp")
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new test instance for every test, so each test starts its own server here and
     * stopServer stops it.
     */
    private val server = AuthStandInServer().start()

    @Before
    fun pointAtStandIn() {
        // MainScreen asks the auth server for the latest release (cloud announcement).
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(AuthRemoteDataSource.KEY_AUTH_BASE_URL, server.baseUrl).commit()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Opens the search field with the search icon, then types into the node that accepts text
     * input. onNode fails if none or several such nodes exist.
     */
    private fun search(text: String) {
        composeRule.onNodeWithContentDescription("搜索").performClick()
        composeRule.onNode(hasSetTextAction()).performTextInput(text)
    }

    /** Lets the registrar's debounced sends reach the panel host. */
    private fun idlePanels() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @Test
    fun openingAFeatureFromTheListShowsItsSection() {
        composeRule.setContent { MainScreen() }
        search("天气")
        composeRule.onNodeWithText("冰云实况天气壁纸").performClick()

        // WeatherVideoConfigSection inside its API-key wrapper.
        composeRule.onNodeWithText("天气壁纸资源").assertExists()
        composeRule.onNodeWithText("保存 Key").assertExists()
        // Opening the page once records one use under the feature's enum name, WEATHER_WALLPAPER.
        assertEquals(1, SharedPreferencesManager(context).getToolboxFeatureUsageCounts()["WEATHER_WALLPAPER"])

        composeRule.onNodeWithContentDescription("返回").performClick()
        composeRule.onNodeWithText("天气壁纸资源").assertDoesNotExist()
    }

    @Test
    fun searchNarrowsTheList() {
        composeRule.setContent { MainScreen() }
        // The substring match catches star buttons in both states, since the un-favourite
        // description contains the favourite word. The count therefore works as the number of
        // listed rows.
        val listed = { composeRule.onAllNodesWithContentDescription("收藏", substring = true).fetchSemanticsNodes().size }
        val all = listed()
        composeRule.onNodeWithText("冰云Battery").assertExists()
        search("遥控")

        composeRule.onNodeWithText("冰云遥控器").assertExists()
        composeRule.onNodeWithText("冰云Battery").assertDoesNotExist()

        // Hiding the field drops the query, so the whole list is back.
        composeRule.onNodeWithContentDescription("搜索").performClick()
        composeRule.onNodeWithText("冰云Battery").assertExists()
        // The same count as before the search shows that closing the field brought back every row.
        assertEquals(all, listed())
    }

    @Test
    fun aFavouriteAppearsInFavorites() {
        composeRule.setContent { MainScreen() }
        search("指南针")
        composeRule.onNodeWithContentDescription("收藏 冰云指南针").performClick()
        // A second tap on the star takes the favourite back, and a third sets it again.
        composeRule.onNodeWithContentDescription("取消收藏 冰云指南针").performClick()
        composeRule.onNodeWithContentDescription("收藏 冰云指南针").performClick()
        // Switches to the favourites view. After three taps the compass is starred again, so it
        // must be listed there and the remote control must not.
        composeRule.onNodeWithText("收藏").performClick()

        composeRule.onNodeWithText("冰云指南针").assertExists()
        composeRule.onNodeWithText("冰云遥控器").assertDoesNotExist()
    }

    @Test
    fun launchFeatureIdOpensItsPageAndConsumesThePanelAction() {
        // Counts calls to onLaunchPanelActionConsumed; the test expects exactly one after the
        // launch.
        var consumed = 0
        composeRule.setContent {
            MainScreen(
                launchFeatureId = "COMPASS",
                launchPanelAction = "open_compass",
                onLaunchPanelActionConsumed = { consumed++ },
            )
        }

        composeRule.onNodeWithText("指南针方向和水平仪角度检测").assertExists()
        composeRule.onNodeWithContentDescription("返回").assertExists()
        assertEquals(1, consumed)
    }

    @Test
    fun drawerRefreshSendsAnUnpaidAccountToMembership() {
        // register is a suspend call, so runBlocking waits for the server's answer. The Success
        // cast throws if registration failed, which stops the test before the UI is composed.
        val registered = runBlocking { AuthRemoteDataSource(context).register("bo@example.com", "pass-1234", "Bo") }
        SharedPreferencesManager(context).setAuthSession((registered as AuthGatewayResult.Success).session)
        val required = mutableListOf<AuthSession>()
        composeRule.setContent { MainScreen(onMembershipRequired = { required += it }) }

        composeRule.onNodeWithContentDescription("账号").performClick()
        composeRule.onNodeWithText("bo@example.com").assertExists()
        composeRule.onNodeWithText("刷新云端资料").performClick()

        // The refresh goes over the network, so the test polls up to 10 s for the callback instead
        // of checking right after the tap. single() also fails if the callback fired more than
        // once.
        composeRule.waitUntil(10_000) { required.isNotEmpty() }
        assertEquals("bo@example.com", required.single().user.email)
    }

    @Test
    fun panelSwitchPublishesAndRemovesThatToolsPanel() {
        val host = IcyLiveXHost.install(context as Application)
        // The panel starts hidden, so the first tap publishes it and the second removes it again.
        SharedPreferencesManager(context).setCompassPanelVisible(false)
        composeRule.setContent { MainScreen() }
        search("指南针")
        val switch = composeRule.onNodeWithContentDescription("在控制面板显示 冰云指南针")

        switch.performClick()
        idlePanels()
        assertNotNull(host.panel("icybox_compass"))

        switch.performClick()
        idlePanels()
        assertNull(host.panel("icybox_compass"))
    }

    @Test
    fun panelLanguageToggleResendsThePanelsInEnglish() {
        val host = IcyLiveXHost.install(context as Application)
        // Chinese with the compass panel shown gives the toggle something to switch away from and
        // a panel to resend.
        SharedPreferencesManager(context).run {
            setIcyControlPanelLanguage(IcyControlPanelLanguage.CHINESE)
            setCompassPanelVisible(true)
        }
        composeRule.setContent { MainScreen() }
        composeRule.onNodeWithContentDescription("排序与面板语言").performClick()
        composeRule.onNodeWithText("面板语言：中文").performClick()
        idlePanels()

        // The resent compass panel's title is in English.
        assertEquals("Compass", host.panel("icybox_compass")?.getString("title"))
    }
}
