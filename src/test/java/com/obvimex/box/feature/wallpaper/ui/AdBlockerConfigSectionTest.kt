/*
 * Drives the ad-blocker part of ToolSection under Robolectric and checks two things: the VPN
 * consent flow, and the block button in the DNS log. Before each test the stored switch is turned
 * off and the activity log is cleared. After each test ShadowVpnService is reset, so a prepare
 * result set in one test cannot carry into the next. The consent tests make VpnService.prepare
 * return an Intent, so tapping start has to launch it for result. The test then answers that
 * request through the shadow activity and counts how many times the VPN service was started.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.foundation.layout.Column
import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.adblock.IcyAdBlockRepository
import com.obvimex.box.feature.adblock.IcyAdBlockVpnService
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@Config(qualifiers = "w411dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class AdBlockerConfigSectionTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<ComponentActivity>()

    /**
     * This is the Intent the shadowed prepare call returns. Tapping start has to launch exactly
     * this action for result, and that is how a test knows consent was requested.
     */
    private val consent = Intent("android.net.vpn.action.CONSENT")

    @Before
    fun startOff() {
        // The preferences singleton outlives a test, so each test starts from a stopped blocker.
        SharedPreferencesManager.getInstance(composeRule.activity).setAdBlockerEnabled(false)
        IcyAdBlockRepository.clearActivities(composeRule.activity)
    }

    @After
    fun resetConsent() = ShadowVpnService.reset()

    /**
     * Sets prepare to report that consent is still needed, composes the section, taps start and
     * returns the launched consent Intent so the caller can answer it. It fails if the next
     * activity started for result has a different action.
     */
    private fun clickStartAndGetConsentRequest(): Intent {
        ShadowVpnService.setPrepareResult(consent)
        composeRule.setContent { Column { ToolSection(ToolboxFeature.AD_BLOCKER) } }
        composeRule.onNodeWithText("开始拦截").performClick()
        composeRule.waitForIdle()
        val request = shadowOf(composeRule.activity).nextStartedActivityForResult
        assertEquals(consent.action, request.intent.action)
        return request.intent
    }

    // The application also binds the panel host at start, so only the VPN service's starts count.
    private fun vpnStarts(): List<Intent> =
        generateSequence { shadowOf(composeRule.activity.application).nextStartedService }
            .filter { it.component?.className == IcyAdBlockVpnService::class.java.name }
            .toList()

    @Test
    fun startGoesThroughVpnConsentThenStartsTheVpn() {
        val request = clickStartAndGetConsentRequest()

        // With the prepare result cleared, any later prepare call reports consent as already
        // given, which is what the system does after the user accepts.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(composeRule.activity).receiveResult(request, Activity.RESULT_OK, null)
        composeRule.waitForIdle()

        // Exactly one start of IcyAdBlockVpnService is counted. vpnStarts drains the
        // started-service queue, so a second call would find it empty.
        assertEquals(1, vpnStarts().size)
        assertTrue(SharedPreferencesManager.getInstance(composeRule.activity).isAdBlockerEnabled())
        composeRule.onNodeWithText("停止拦截").assertExists()
    }

    @Test
    fun refusedConsentLeavesTheBlockerOff() {
        val request = clickStartAndGetConsentRequest()

        // The prepare result is still the consent Intent here, so nothing counts as granted when
        // the cancelled result arrives.
        shadowOf(composeRule.activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        composeRule.waitForIdle()

        assertEquals(0, vpnStarts().size)
        assertFalse(SharedPreferencesManager.getInstance(composeRule.activity).isAdBlockerEnabled())
        composeRule.onNodeWithText("未获得 VPN 授权，广告拦截未开启").assertExists()
    }

    @Test
    fun blockingAHostFromTheLogAddsItsRule() {
        val context = composeRule.activity
        // Seeds one DNS query that was not blocked, so that before the section is composed the log
        // already shows a row with its block button.
        IcyAdBlockRepository.recordDnsQuery(context, "ads.example.com", "com.example.app", "示例", blocked = false)
        composeRule.setContent { Column { ToolSection(ToolboxFeature.AD_BLOCKER) } }

        composeRule.onNodeWithText("拦截该域名").performClick()

        assertTrue("ads.example.com" in IcyAdBlockRepository.blockedHosts(context))
        // A subdomain of the blocked host also counts as blocked, so the stored rule covers the
        // host and the names below it.
        assertTrue(IcyAdBlockRepository.isBlocked(context, "x.ads.example.com"))
        composeRule.onNodeWithText("放行该域名").assertExists()
    }
}
