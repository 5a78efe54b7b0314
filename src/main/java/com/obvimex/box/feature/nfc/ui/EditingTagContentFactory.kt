package com.obvimex.box.feature.nfc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Creates state for the NFC tag content field.
 */
private object EditingTagContentFactory : () -> MutableState<String> {
    /**
     * Each call returns a fresh state that starts as an empty string.
     */
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
