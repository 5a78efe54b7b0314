package com.obvimex.box.feature.notificationpopup.ui

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.R
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.auth.data.remote.AuthRemoteDataSource
import com.obvimex.box.feature.notificationpopup.service.NotificationPopupListenerService
import com.obvimex.box.feature.wallpaper.ui.MainScreen
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import stubs.auth.AuthStandInServer

@Config(qualifiers = "w411dp-h3000dp")
@RunWith(RobolectricTestRunner::class)
class NotificationPopupSettingsPageTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The server starts when the test instance is built, before setUp runs, so its baseUrl is
     * ready for the preferences write. JUnit builds a new instance for each test, so each test
     * starts its own server, which stopServer stops.
     */
    private val server = AuthStandInServer().start()

    @Before
    fun setUp() {
        // MainScreen asks the auth server for the latest release (cloud announcement).
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(AuthRemoteDataSource.KEY_AUTH_BASE_URL, server.baseUrl).commit()
        // Starting from off makes the final assertion show that the click turned the popup on, not
        // that a value left by an earlier test was already true.
        SharedPreferencesManager.getInstance(context).setNotificationPopupEnabled(false)
        // The switch is usable once overlay and notification access are granted.
        ShadowSettings.setCanDrawOverlays(true)
        // Notification access is granted by writing the flattened component name of the listener
        // service into the secure setting that lists enabled notification listeners.
        Settings.Secure.putString(
            context.contentResolver,
            "enabled_notification_listeners",
            ComponentName(context, NotificationPopupListenerService::class.java).flattenToString()
        )
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun pageOpensFromTheTopBarAndItsSwitchTurnsThePopupOn() {
        composeRule.setContent { MainScreen() }
        composeRule.onNodeWithContentDescription(context.getString(R.string.nav_notification_popup)).performClick()

        // The switch is found as a toggleable node that has a sibling carrying the page's label
        // text. If more than one node matches, onFirst takes the first.
        composeRule.onAllNodes(isToggleable() and hasAnySibling(hasText("开启通知弹窗"))).onFirst().performClick()

        assertTrue(SharedPreferencesManager.getInstance(context).isNotificationPopupEnabled())
    }
}
