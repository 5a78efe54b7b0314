/*
 * Each call returns a new Compose Boolean state for the importing flag, starting at false.
 */
package com.obvimex.box.feature.nfc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object NfcWallpaperImportingState {
    operator fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
