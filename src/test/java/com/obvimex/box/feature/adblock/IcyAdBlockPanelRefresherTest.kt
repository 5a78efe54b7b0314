/*
 * Checks IcyAdBlockPanelRefresher.sync with the ad blocker switched on. While VpnService consent
 * is still granted, it must start IcyAdBlockVpnService once. When consent is needed again, it must
 * turn the switch off and start nothing.
 */
package com.obvimex.box.feature.adblock

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class IcyAdBlockPanelRefresherTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = SharedPreferencesManager.getInstance(app)

    @After
    fun reset() {
        // Resets the shadow's prepare result and turns the blocker off, because the preferences
        // singleton outlives each test.
        ShadowVpnService.reset()
        prefs.setAdBlockerEnabled(false)
    }

    // The application also binds the panel host at start, so only the VPN service's starts count.
    private fun vpnStarts(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == IcyAdBlockVpnService::class.java.name }
        .toList()

    @Test
    fun anEnabledBlockerWithConsentIsStartedAgain() {
        prefs.setAdBlockerEnabled(true)
        // A null prepare result means VpnService.prepare needs no consent dialog.
        ShadowVpnService.setPrepareResult(null)

        IcyAdBlockPanelRefresher.sync(app)

        assertEquals(1, vpnStarts().size)
    }

    @Test
    fun revokedConsentTurnsTheSwitchOff() {
        prefs.setAdBlockerEnabled(true)
        // A non-null intent stands for the consent dialog the user would have to confirm again.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.CONSENT"))

        IcyAdBlockPanelRefresher.sync(app)

        assertFalse(prefs.isAdBlockerEnabled())
        assertEquals(0, vpnStarts().size)
    }
}
