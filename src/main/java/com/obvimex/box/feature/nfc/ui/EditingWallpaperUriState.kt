/*
 * Produces a separate nullable String Compose state on each call, initially holding null.
 */
package com.obvimex.box.feature.nfc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object EditingWallpaperUriState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
