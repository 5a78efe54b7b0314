/*
 * Tests NFC tag handling in three cases. A tag whose text matches a saved popup profile opens an
 * overlay window showing the profile title, and a tag matching a wallpaper profile sets the system
 * wallpaper. An unmatched tag only records the last tag in preferences. Each test saves its
 * profile through the repository first; scanTag then runs the dispatch activity, hands the service
 * intent it started to a freshly built NfcDetectionService, and idles the main looper.
 */
package com.obvimex.box.feature.nfc.service

import android.app.Application
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.NfcDispatchActivity
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.nfc.data.local.NfcPopupLocalDataSource
import com.obvimex.box.feature.nfc.data.local.NfcWallpaperLocalDataSource
import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile
import com.obvimex.box.feature.nfc.data.model.NfcWallpaperProfile
import com.obvimex.box.feature.nfc.data.repository.NfcPopupRepository
import com.obvimex.box.feature.nfc.data.repository.NfcWallpaperRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File

/**
 * A tag is driven as the system delivers it: an NDEF_DISCOVERED intent with a Text record reaches
 * NfcDispatchActivity, which forwards it to NfcDetectionService.
 */
@RunWith(RobolectricTestRunner::class)
class NfcDetectionServiceTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = SharedPreferencesManager(app)
    /**
     * Counts only TYPE_APPLICATION_OVERLAY windows, so other windows added to the window manager
     * don't affect the checks.
     */
    private val overlayViews: List<View>
        get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    private fun scanTag(text: String) {
        val message = NdefMessage(NdefRecord.createTextRecord("en", text))
        // The tag id bytes 04 1A 2B reappear in preferences as the hex string 041A2B.
        val tagIntent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .setType("text/plain")
            .putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(0x04, 0x1A, 0x2B))
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(message))
        Robolectric.buildActivity(NfcDispatchActivity::class.java, tagIntent).setup()
        // The intent the activity started is reused unchanged as the service's start intent.
        val forwarded = shadowOf(app).nextStartedService
        // Runs onStartCommand with no flags and start id 1.
        Robolectric.buildService(NfcDetectionService::class.java, forwarded).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun systemWallpaper(): Bitmap? {
        val shadow = shadowOf(WallpaperManager.getInstance(app))
        // The wallpaper is decoded and set on the IO dispatcher.
        repeat(100) {
            // Each round first lets main-looper work run. The loop gives up after 100 rounds of 20
            // ms, about two seconds, and the method then returns null.
            shadowOf(Looper.getMainLooper()).idle()
            shadow.getBitmap(WallpaperManager.FLAG_SYSTEM)?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun popupTagShowsOverlayWithProfileTitle() {
        // Saved before scanning, so the service finds a profile for this tag text.
        NfcPopupRepository(NfcPopupLocalDataSource(app))
            .saveProfile(NfcPopupProfile(tagContent = "icyliveX1", title = "门口的标签"))

        scanTag("icyliveX1")

        // single() requires exactly one overlay window.
        val root = overlayViews.single()
        val hits = ArrayList<View>()
        // Collects views whose text matches the profile title.
        root.findViewsWithText(hits, "门口的标签", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, hits.size)
        // The last tag text is stored even when a profile handles the tag.
        assertEquals("icyliveX1", prefs.getLastNfcTextContent())
    }

    @Test
    fun wallpaperTagSetsWallpaper() {
        // The image file in filesDir is referenced by its absolute path in the profile.
        val image = File(app.filesDir, "wallpaper_profile_1.png")
        image.outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        NfcWallpaperRepository(NfcWallpaperLocalDataSource(app))
            .saveProfile(NfcWallpaperProfile(tagContent = "icyliveXBG2", wallpaperUri = image.absolutePath))

        scanTag("icyliveXBG2")

        assertNotNull(systemWallpaper())
    }

    @Test
    fun unknownTagOnlyUpdatesLastTagPrefs() {
        NfcPopupRepository(NfcPopupLocalDataSource(app))
            .saveProfile(NfcPopupProfile(tagContent = "icyliveX1"))

        // icyliveX9 differs from the saved icyliveX1, so no profile matches.
        scanTag("icyliveX9")

        assertTrue(overlayViews.isEmpty())
        // Neither the popup nor the wallpaper action ran.
        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM))
        assertEquals("icyliveX9", prefs.getLastNfcTextContent())
        assertEquals("041A2B", prefs.getLastNfcTagId())
    }
}
