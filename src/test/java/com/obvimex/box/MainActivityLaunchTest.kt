/*
 * Launches MainActivity in a first-launch state: the poster intro is not yet seen and no session
 * is stored. It then walks the launch flow: the splash with the app name, one second on the
 * compose clock, a click on the skip label, and finally the sign-in form with its email field.
 */
package com.obvimex.box

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityLaunchTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun firstLaunchGoesFromSplashThroughPostersToSignIn() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // A first launch: no poster intro seen, no stored session (the stores are cached per JVM).
        SharedPreferencesManager(context).apply {
            setHasCompletedPosterIntro(false)
            setAuthSession(null)
        }
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            composeRule.onNodeWithText(context.getString(R.string.app_name)).assertExists()
            // Moves the compose clock 1000 ms so the splash gives way; the skip label must be on
            // screen after that.
            composeRule.mainClock.advanceTimeBy(1_000)

            composeRule.onNodeWithText("跳过").performClick()

            composeRule.onNodeWithText("登录并继续").assertExists()
            composeRule.onNodeWithText("邮箱").assertExists()
        }
    }
}
