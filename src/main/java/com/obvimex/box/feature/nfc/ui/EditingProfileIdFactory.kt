package com.obvimex.box.feature.nfc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Creates nullable state for the profile being edited.
 */
private object EditingProfileIdFactory : () -> MutableState<String?> {
    /**
     * Each call returns a fresh state that starts with no profile id.
     */
    override fun invoke(): MutableState<String?> {
        return mutableStateOf<String?>(null)
    }
}
