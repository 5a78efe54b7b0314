package com.obvimex.box.feature.nfc.service

import android.app.Service
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.IBinder
import androidx.core.content.IntentCompat
import com.obvimex.box.R
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.nfc.data.local.NfcPopupLocalDataSource
import com.obvimex.box.feature.nfc.data.local.NfcWallpaperLocalDataSource
import com.obvimex.box.feature.nfc.data.repository.NfcPopupRepository
import com.obvimex.box.feature.nfc.data.repository.NfcWallpaperRepository
import com.obvimex.box.feature.wallpaper.service.WallpaperPopupOverlayController
import com.obvimex.box.feature.wallpaper.service.WallpaperUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * NFC 标签识别服务。
 *
 * Reads the tag's NDEF text (icyliveX<n> / icyliveXBG<n>), stores the last tag id and text, shows
 * the matching NfcPopupProfile when the overlay switch is on, and applies the matching
 * NfcWallpaperProfile when the wallpaper switch is on. The service stays while a popup is shown;
 * otherwise it stops once the tag is handled.
 */
class NfcDetectionService : Service() {

    private lateinit var preferencesManager: SharedPreferencesManager
    private lateinit var popupRepository: NfcPopupRepository
    private lateinit var wallpaperRepository: NfcWallpaperRepository
    private lateinit var overlayController: WallpaperPopupOverlayController

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        preferencesManager = SharedPreferencesManager(this)
        popupRepository = NfcPopupRepository(NfcPopupLocalDataSource(this))
        wallpaperRepository = NfcWallpaperRepository(NfcWallpaperLocalDataSource(this))
        overlayController = WallpaperPopupOverlayController(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) stopSelf(startId) else handleTag(intent, startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        overlayController.destroy()
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun handleTag(intent: Intent, startId: Int) {
        val tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)
            ?.joinToString("") { "%02X".format(it) }
        val text = readNdefText(intent)?.trim()
        preferencesManager.setLastNfcTagId(tagId)
        preferencesManager.setLastNfcTextContent(text)

        val popup = text?.takeIf { preferencesManager.isOverlayEnabled() }
            ?.let(popupRepository::getProfileByTagContent)
        val wallpaper = text?.takeIf { preferencesManager.isWallpaperChangeEnabled() }
            ?.let(wallpaperRepository::getProfileByTagContent)
        popup?.let {
            overlayController.show(
                title = it.title,
                imageUri = it.customImageUri,
                wallpaperUri = it.wallpaperUri,
                placeholderResId = R.drawable.ic_nfc_popup_placeholder
            )
        }
        // A shown popup keeps the service (and its overlay window) alive; otherwise it stops once
        // the wallpaper is set, or at once.
        when {
            wallpaper != null -> serviceScope.launch {
                WallpaperUtils.applyStillWallpaper(this@NfcDetectionService, wallpaper.wallpaperUri)
                if (popup == null) stopSelf(startId)
            }
            popup == null -> stopSelf(startId)
        }
    }

    private fun readNdefText(intent: Intent): String? {
        val messages = IntentCompat.getParcelableArrayExtra(
            intent,
            NfcAdapter.EXTRA_NDEF_MESSAGES,
            NdefMessage::class.java
        ) ?: return null
        return messages.filterIsInstance<NdefMessage>()
            .flatMap { it.records.asList() }
            .firstNotNullOfOrNull(::decodeText)
    }

    /**
     * A Well-known Text record: status byte (bit 7 set = UTF-16, low 6 bits = language code
     * length), the language code, then the text. A MIME text/plain record holds the text alone.
     */
    private fun decodeText(record: NdefRecord): String? {
        val payload = record.payload
        if (record.tnf == NdefRecord.TNF_WELL_KNOWN && record.type.contentEquals(NdefRecord.RTD_TEXT)) {
            if (payload.isEmpty()) return null
            val status = payload[0].toInt()
            val charset = if (status and 0x80 != 0) Charsets.UTF_16 else Charsets.UTF_8
            val start = 1 + (status and 0x3F)
            if (start > payload.size) return null
            return String(payload, start, payload.size - start, charset)
        }
        if (record.tnf == NdefRecord.TNF_MIME_MEDIA && record.toMimeType() == "text/plain") {
            return String(payload, Charsets.UTF_8)
        }
        return null
    }
}
