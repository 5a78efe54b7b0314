/*
 * Renders LaunchSplashScreen on its own, without MainActivity. It first checks that the generated
 * drawable id resolves to the launch_splash_logo resource entry. It then expects the app name from
 * the resources to appear both as visible text and as a content description.
 */
package com.obvimex.box

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchSplashScreenTest {
    @get:Rule
    val composeRule = createComposeRule()

    @Test
    fun splashShowsAppNameAndLogoFromTheAppResources() {
        val resources = ApplicationProvider.getApplicationContext<Application>().resources
        // The checked-in R.java ids are the ones the packed resources carry.
        assertEquals("launch_splash_logo", resources.getResourceEntryName(R.drawable.launch_splash_logo))
        val appName = resources.getString(R.string.app_name)

        composeRule.setContent { LaunchSplashScreen() }

        composeRule.onNodeWithText(appName).assertExists()
        // The content description must carry the same app name string, which is how the logo node
        // is found.
        composeRule.onNodeWithContentDescription(appName).assertExists()
    }
}
