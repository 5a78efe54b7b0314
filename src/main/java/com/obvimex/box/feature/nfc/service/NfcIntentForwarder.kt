package com.obvimex.box.feature.nfc.service

import android.content.Context
import android.content.Intent

/**
 * Hands an NFC intent from NfcDispatchActivity to NfcDetectionService, which outlives the activity
 * so the overlay popup can stay on screen.
 */
object NfcIntentForwarder {

    fun forwardToDetectionService(context: Context, intent: Intent) {
        // The copy keeps the action and the tag extras (EXTRA_ID, EXTRA_NDEF_MESSAGES).
        val serviceIntent = Intent(intent).setClass(context, NfcDetectionService::class.java)
        context.startService(serviceIntent)
    }
}
