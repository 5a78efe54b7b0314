/*
 * Two no-argument callbacks pass the editor's state holders to saveProfile overloads. One uses
 * NfcPopupRepository for popup profiles, and the other uses NfcWallpaperRepository for wallpaper
 * profiles. Neither reads any values itself. Because the state objects are passed rather than
 * their contents, the values are not fixed when the action is built, and saveProfile works with
 * whatever they hold when it runs.
 */
package com.obvimex.box.feature.nfc.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile
import com.obvimex.box.feature.nfc.data.repository.NfcPopupRepository
import com.obvimex.box.feature.nfc.data.model.NfcWallpaperProfile
import com.obvimex.box.feature.nfc.data.repository.NfcWallpaperRepository

/**
 * Saves the editor contents as a profile.
 */
private class SaveProfileAction(
    private val repository: NfcPopupRepository,
    private val context: Context,
    private val isImportingImage: MutableState<Boolean>,
    private val isImportingWallpaper: MutableState<Boolean>,
    private val helperMessage: MutableState<String?>,
    private val editingTitle: MutableState<String>,
    private val editingProfileId: MutableState<String?>,
    private val editingTagContent: MutableState<String>,
    private val editingImageUri: MutableState<String?>,
    private val editingWallpaperUri: MutableState<String?>,
    private val profiles: MutableState<List<NfcPopupProfile>>
) : () -> Unit {
    override fun invoke() {
        // The popup overload also takes the title, the image and the image import flag, and the
        // profile list is passed under the parameter name allProfiles.
        saveProfile(
            repository = repository,
            context = context,
            isImportingImage = isImportingImage,
            isImportingWallpaper = isImportingWallpaper,
            helperMessage = helperMessage,
            editingTitle = editingTitle,
            editingProfileId = editingProfileId,
            editingTagContent = editingTagContent,
            editingImageUri = editingImageUri,
            editingWallpaperUri = editingWallpaperUri,
            allProfiles = profiles
        )
    }
}

/**
 * Leaves out the title, the image and the image import flag, and takes a list of wallpaper
 * profiles instead of popup profiles.
 */
private class NfcWallpaperSaveProfileAction(
    private val repository: NfcWallpaperRepository,
    private val context: Context,
    private val isImportingWallpaper: MutableState<Boolean>,
    private val helperMessage: MutableState<String?>,
    private val editingWallpaperUri: MutableState<String?>,
    private val editingProfileId: MutableState<String?>,
    private val editingTagContent: MutableState<String>,
    private val profiles: MutableState<List<NfcWallpaperProfile>>
) : () -> Unit {
    override fun invoke() {
        // Here the list goes to saveProfile under the parameter name profiles, not allProfiles as
        // in the popup action.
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
