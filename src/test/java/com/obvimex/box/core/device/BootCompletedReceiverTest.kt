/*
 * Sends BOOT_COMPLETED straight to a new BootCompletedReceiver while a session is stored and boot
 * auto-start is on. It expects IcyKeepAliveService to be started only when the notification popup
 * setting is on.
 */
package com.obvimex.box.core.device

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.auth.data.model.AuthSession
import com.obvimex.box.feature.auth.data.model.AuthUser
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class BootCompletedReceiverTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val prefs = SharedPreferencesManager.getInstance(context)

    @Before
    fun setUp() {
        prefs.setAuthSession(
            AuthSession("access", "refresh", Long.MAX_VALUE, null, AuthUser(id = "u1", email = "user@example.com"))
        )
        prefs.setBootAutoStartEnabled(true)
        // A boot broadcast comes well after uptime 0; keep-alive starts are debounced on uptime.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
    }

    @Test
    fun bootWithPopupOnStartsKeepAlive() {
        prefs.setNotificationPopupEnabled(true)

        // onReceive is called directly on the test thread, so any service start it makes is
        // recorded before the assertion.
        BootCompletedReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))

        assertTrue(IcyKeepAliveService::class.java.name in startedServices())
    }

    @Test
    fun bootWithPopupOffDoesNotStartKeepAlive() {
        prefs.setNotificationPopupEnabled(false)

        BootCompletedReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))

        assertFalse(IcyKeepAliveService::class.java.name in startedServices())
    }

    /**
     * Drains the recorded start intents until nextStartedService returns null and keeps their
     * component class names; each call consumes what it returns.
     */
    private fun startedServices(): List<String?> =
        generateSequence { shadowOf(context).nextStartedService }.map { it.component?.className }.toList()
}
