/*
 * Saves the profile being edited as a no-argument callback. It forwards the context, the
 * repository, every editor state holder, the helper message, the profile list and editor
 * visibility to saveProfile. It adds no logic of its own, so any checks and writes happen in
 * saveProfile.
 */
package com.obvimex.box.feature.bluetooth.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.bluetooth.data.model.BluetoothPopupProfile
import com.obvimex.box.feature.bluetooth.data.repository.BluetoothPopupRepository

private class SaveProfileAction(
    private val context: Context,
    private val repository: BluetoothPopupRepository,
    private val isImportingImage: MutableState<Boolean>,
    private val isImportingWallpaper: MutableState<Boolean>,
    private val helperMessage: MutableState<String?>,
    private val editingDeviceAddress: MutableState<String>,
    private val editingProfileId: MutableState<String?>,
    private val editingDeviceName: MutableState<String>,
    private val editingTitle: MutableState<String>,
    private val editingImageUri: MutableState<String>,
    private val editingWallpaperUri: MutableState<String>,
    private val profiles: MutableState<List<BluetoothPopupProfile>>,
    private val isEditorVisible: MutableState<Boolean>,
) : () -> Unit {
    /**
     * State holders rather than their values are captured, so saveProfile reads whatever the user
     * entered up to the moment the action runs, not when the action was built.
     */
    override fun invoke() {
        saveProfile(
            context = context,
            repository = repository,
            isImportingImage = isImportingImage,
            isImportingWallpaper = isImportingWallpaper,
            helperMessage = helperMessage,
            editingDeviceAddress = editingDeviceAddress,
            editingProfileId = editingProfileId,
            editingDeviceName = editingDeviceName,
            editingTitle = editingTitle,
            editingImageUri = editingImageUri,
            editingWallpaperUri = editingWallpaperUri,
            profiles = profiles,
            isEditorVisible = isEditorVisible,
        )
    }
}
