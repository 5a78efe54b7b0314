package com.obvimex.box

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obvimex.box.feature.nfc.service.NfcIntentForwarder

/**
 * Activity with no UI that hands each NFC intent to the detection service and closes at once.
 */
class NfcDispatchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        finish()
        clearActivityTransition()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() returning the newest intent rather than the launching one.
        setIntent(intent)
        handleIntent(intent)
        finish()
        clearActivityTransition()
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        NfcIntentForwarder.forwardToDetectionService(this, intent)
    }

    private fun clearActivityTransition() {
        // API 34 and later use overrideActivityTransition; older releases fall back to
        // overridePendingTransition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

}
