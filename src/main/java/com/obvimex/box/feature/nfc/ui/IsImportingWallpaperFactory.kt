/*
 * Invoking this produces a new, independent Compose Boolean state initialised to false.
 */
package com.obvimex.box.feature.nfc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object IsImportingWallpaperFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
