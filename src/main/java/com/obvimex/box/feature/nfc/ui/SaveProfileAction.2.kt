package com.obvimex.box.feature.nfc.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.nfc.data.model.NfcWallpaperProfile
import com.obvimex.box.feature.nfc.data.repository.NfcWallpaperRepository

/**
 * Wraps saveProfile as a () -> Unit. It holds the MutableState objects themselves, not their
 * values, so each call reads and writes whatever editor and list state is current at that moment.
 */
private class SaveProfileAction(
    private val repository: NfcWallpaperRepository,
    private val context: Context,
    private val isImportingWallpaper: MutableState<Boolean>,
    private val helperMessage: MutableState<String>,
    private val editingWallpaperUri: MutableState<String?>,
    private val editingProfileId: MutableState<String?>,
    private val editingTagContent: MutableState<String>,
    private val profiles: MutableState<List<NfcWallpaperProfile>>
) : () -> Unit {
    override fun invoke() {
        saveProfile(
            repository = repository,
            context = context,
            isImportingWallpaper = isImportingWallpaper,
            helperMessage = helperMessage,
            editingWallpaperUri = editingWallpaperUri,
            editingProfileId = editingProfileId,
            editingTagContent = editingTagContent,
            profiles = profiles
        )
    }
}
