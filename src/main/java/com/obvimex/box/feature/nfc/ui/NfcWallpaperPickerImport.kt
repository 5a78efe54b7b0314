/*
 * Holds one picked Uri together with a Context and three shared Compose states, so the import can
 * run later as a single suspend call.
 */
package com.obvimex.box.feature.nfc.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

class NfcWallpaperPickerImport(
    private val uri: Uri,
    private val context: Context,
    private val isImportingWallpaper: MutableState<Boolean>,
    private val helperMessage: MutableState<String?>,
    private val editingWallpaperUri: MutableState<String?>,
) {
    /**
     * Must be called from a coroutine.
     */
    suspend operator fun invoke() {
        importWallpaper(context, isImportingWallpaper, helperMessage, editingWallpaperUri, uri)
    }
}
