/*
 * Drives IcyBoxControlPanelRegistrar against an IcyLiveXHost installed in the test application. It
 * covers a full sync, taps on panel elements, a rate-limited reply that is retried and a refused
 * reply that is dropped. setUp hides every panel in FEATURE_IDS through the preferences singleton,
 * and each test then turns on only the panel it needs. Work posted to the main looper only runs
 * when a test idles it, so idle() follows every registration and tap. host.log keeps one pair per
 * host reply, whose second value is the result code.
 */
package com.obvimex.box.core.controlpanel

import android.app.Application
import android.content.ClipboardManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.clipboard.ClipboardMemoryRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.icylivex.IcyLiveXHost
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IcyBoxControlPanelRegistrarTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var host: IcyLiveXHost
    private lateinit var prefs: SharedPreferencesManager

    @Before
    fun setUp() {
        host = IcyLiveXHost.install(app)
        prefs = SharedPreferencesManager.getInstance(app)
        // Only the panels a test turns on are built.
        FEATURE_IDS.forEach { prefs.setToolboxPanelVisible(it, false) }
    }

    @Test
    fun fullSyncSendsVisiblePanelWithItsStateAndRemovesHiddenOnes() {
        prefs.setNfcPopupPanelVisible(true)
        // The NFC popup toggle's checked state follows this overlay flag, so the built toggle must
        // be unchecked.
        prefs.setOverlayEnabled(false)

        IcyBoxControlPanelRegistrar.registerOrUpdate(app)
        idle()

        val toggle = host.element("icybox_nfc_popup", "nfc_popup_toggle")
        assertNotNull(toggle)
        assertFalse(toggle!!.getBoolean("checked"))
        // Exactly one logged reply, and it is OK; the hidden compass panel must be absent from the
        // host.
        assertEquals(listOf(4 to IcyLiveXHost.RESULT_OK), host.log)
        assertEquals(null, host.panel("icybox_compass"))
    }

    @Test
    fun tappedToggleFlipsPreferenceAndRefreshesPanel() {
        prefs.setBluetoothPopupPanelVisible(true)
        prefs.setBluetoothPopupEnabled(false)
        IcyBoxControlPanelRegistrar.registerOrUpdate(app)
        idle()

        // checked = true stands for switching the toggle on; the registrar is expected to write
        // the preference and rebuild the panel, which the two assertions check.
        host.tap("icybox_bluetooth_popup", "bluetooth_popup_toggle", checked = true)
        idle()

        assertTrue(prefs.isBluetoothPopupEnabled())
        assertTrue(host.element("icybox_bluetooth_popup", "bluetooth_popup_toggle")!!.getBoolean("checked"))
    }

    @Test
    fun tappedClipboardCopyPutsItemOnSystemClipboard() {
        prefs.setClipboardPanelVisible(true)
        ClipboardMemoryRepository.remember(app, "冰云 copied text")
        val item = ClipboardMemoryRepository.items(app).first()
        IcyBoxControlPanelRegistrar.registerOrUpdate(app)
        idle()

        // Copy element ids embed the clipboard item id, so the button is addressed by the id of
        // the item just remembered.
        host.tap("icybox_clipboard", "clipboard_copy_${item.id}")
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // The copy happens off the main thread, so the clipboard is polled with waitFor rather
        // than checked after a single idle.
        waitFor { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == "冰云 copied text" }
    }

    @Test
    fun rateLimitedReplyIsRetriedAfterItsDelay() {
        prefs.setCompassPanelVisible(true)
        // One request point per window: the full sync uses it, so the next single-panel update is
        // answered RATE_LIMITED.
        host.requestWindowPoints = 1
        IcyBoxControlPanelRegistrar.registerOrUpdate(app)
        idle()

        IcyBoxControlPanelRegistrar.registerOrUpdatePanel(app, "icybox_compass")
        idle()
        assertEquals(IcyLiveXHost.RESULT_RATE_LIMITED, host.log.last().second)

        // Two seconds of looper time let the delayed retry run, and the last reply must then be
        // OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1 to IcyLiveXHost.RESULT_OK, host.log.last())
    }

    @Test
    fun refusedReplyIsDropped() {
        prefs.setMusicPadPanelVisible(true)
        // The music pad has 3 rows of 7 notes, more than this host takes.
        host.maxElementsPerPanel = 4
        IcyBoxControlPanelRegistrar.registerOrUpdate(app)
        idle()
        // Ten seconds of looper time would cover any retry, yet the log must still hold only the
        // one refused reply and no panel may exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

        assertEquals(listOf(4 to IcyLiveXHost.RESULT_INVALID_ELEMENT), host.log)
        assertEquals(null, host.panel("icybox_music_pad"))
    }

    private fun idle() {
        // Runs the main-looper tasks that fall due within the next 500 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /** Receiver work runs on its own pool; the main looper runs the refresh that follows it. */
    private fun waitFor(condition: () -> Boolean) {
        // The deadline is wall-clock time, so a failing condition fails the assertion after 5 s.
        // Each pass sleeps 20 ms and then drains the main looper again.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private companion object {
        /**
         * The toolbox ids of all 17 panels; setUp hides each one so that no panel is built unless
         * a test turns it on.
         */
        val FEATURE_IDS = listOf(
            "WEATHER_WALLPAPER", "NFC_WALLPAPER", "NFC_POPUP", "BLUETOOTH_POPUP", "BATTERY", "FRAMED_SCREENSHOT",
            "MUSIC_PAD", "CLIPBOARD", "GALLERY", "AUDIO_TUNER", "REMOTE", "HAPTIC_BLOCK", "STATUS_BOARD",
            "COLOR_PICKER", "SPEED_TEST", "SELF_NOTIFY", "COMPASS"
        )
    }
}
