/*
 * Each call creates a new Compose state for a nullable string, starting at null.
 */
package com.obvimex.box.feature.nfc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object EditingWallpaperUriFactory : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
