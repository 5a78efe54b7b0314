/*
 * Each call creates a new, independent Compose state for an optional helper message, starting at
 * null.
 */
package com.obvimex.box.feature.nfc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object NfcWallpaperHelperMessageState {
    operator fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
